/*
 * Describes what a feed action targets as a closed set of cases: a feed item, a section, a topic
 * to flip or a URL. Each case carries an optional preview view, topic name and backdrop, plus a
 * highlight color resource.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink
import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section
import app.R.color as ColorRes

sealed class FeedActionsListenerAlt(
    val viewForItemPreview: View?,
    val topicName: String?,
    val backdropView: View?,
    val itemHighlightColorResId: Int
) {
    class FeedItemTarget(
        val item: FeedItem,
        viewForItemPreview: View? = null,
        topicName: String? = null,
        backdropView: View? = null,
        itemHighlightColorResId: Int = ColorRes.item_highlight_color
    ) : FeedActionsListenerAlt(viewForItemPreview, topicName, backdropView, itemHighlightColorResId) {
        /**
         * Lets callers pass a view and a topic by position; the backdrop stays null and the
         * default highlight color is used.
         */
        constructor(item: FeedItem, view: View?, topic: String?) : this(
            item = item,
            viewForItemPreview = view,
            topicName = topic
        )
    }

    class SectionTarget(
        val section: Section,
        viewForItemPreview: View? = null,
        topicName: String? = null,
        backdropView: View? = null,
        itemHighlightColorResId: Int = ColorRes.item_highlight_color
    ) : FeedActionsListenerAlt(viewForItemPreview, topicName, backdropView, itemHighlightColorResId)

    /**
     * A topic flip has no preview view, topic name or backdrop, only the default highlight color.
     */
    class TopicFlip(val topic: ValidSectionLink) :
        FeedActionsListenerAlt(null, null, null, ColorRes.item_highlight_color)
    class UrlTarget(
        val url: String,
        viewForItemPreview: View? = null,
        topicName: String? = null,
        backdropView: View? = null,
        itemHighlightColorResId: Int = ColorRes.item_highlight_color
    ) : FeedActionsListenerAlt(viewForItemPreview, topicName, backdropView, itemHighlightColorResId)

}
