/*
 * Row action that opens the feedback options for the item with "objectionable" as both key
 * arguments. It keeps the default flag argument and passes the usage filter by parameter name.
 */
package flipboard.gui.section

import app.feed.ActionListItemHolder
import flipboard.activities.BaseActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class ObjectionableReportAction(
    private val activity: BaseActivity,
    private val item: FeedItem,
    private val section: Section,
    private val sectionTitle: String,
    private val filter: UsageEvent.Filter
) : (ActionListItemHolder) -> Unit {
    override fun invoke(actionItemViewHolder: ActionListItemHolder) {
        SectionItemMenus.showFeedbackOptions(activity, item, section, sectionTitle, "objectionable", "objectionable", filterType = filter)
    }
}
