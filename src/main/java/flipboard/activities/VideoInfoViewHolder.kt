/*
 * Shows a video's details in a list row: title, a description that can expand, a publisher avatar
 * and byline, and an action bar. Each bind resets to the collapsed state and hides the expand
 * control. After layout, the control appears only if the description's last line was ellipsized,
 * and tapping it switches between limited and unlimited line counts. The publisher area comes from
 * the video's link, and without one the avatar is hidden and the byline cleared. Items that are
 * not VideoInfoItem, or that have no video, are ignored, so the row keeps whatever it showed
 * before.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.item.YoutubeItem
import app.feed.FeedTextFormatter
import kj.ImageLoader
import app.feed.SectionActions
import app.feed.linkifyText
import flipboard.gui.FLMediaView
import flipboard.service.FlipboardManager
import app.feed.holders.ActionBarViewHolder
import app.R.attr as ColorRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.util.getThemeData
import app.util.nullIfBlank
import app.util.setTextOrHide

internal class VideoInfoViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : FeedItemViewHolder(
        LayoutInflater.from(parent.getContext()).inflate(LayoutRes.video_info, parent, false)) {

    // views used directly
    private val titleView: TextView = itemView.findViewById(IdRes.tv_video_title)
    private val descriptionView: TextView = itemView.findViewById(IdRes.tv_video_description)
    private val expandCollapseContainer: View = itemView.findViewById(IdRes.expand_collapse_container)
    private val expandCollapseIcon: View = itemView.findViewById(IdRes.expand_collapse_icon)
    private val publisherAvatar: FLMediaView = itemView.findViewById(IdRes.video_publisher_avatar)
    private val publisherName: TextView = itemView.findViewById(IdRes.tv_video_publisher_name)

    private val itemActions: ActionBarViewHolder

    /**
     * Holds the current expand state; each tap on the container flips it.
     */
    private var expanded: Boolean = false

    init {
        itemActions = ActionBarViewHolder(itemView, actionHandler, true, false)
        expandCollapseContainer.setOnClickListener { setExpanded(!expanded) }
    }

    private fun updateCollapseVisibility() {
        // layout is null before the first layout pass, and in that case nothing changes.
        descriptionView.layout?.let { layout ->
            val lines = layout.lineCount
            // The lines > 0 check avoids asking for line -1 on an empty layout; any ellipsis on
            // the last line means text was cut.
            val ellipsised = lines > 0 && layout.getEllipsisCount(lines - 1) > 0
            expandCollapseContainer.visibility = if (ellipsised) View.VISIBLE else View.GONE
        }
    }

    private fun setExpanded(value: Boolean) {
        expanded = value
        if (expanded) {
            titleView.setMaxLines(Integer.MAX_VALUE)
            descriptionView.setMaxLines(Integer.MAX_VALUE)
            expandCollapseIcon.setRotation(180f)
        } else {
            // Collapsed limits: four lines of title and two of description.
            titleView.setMaxLines(4)
            descriptionView.setMaxLines(2)
            expandCollapseIcon.setRotation(0f)
        }
    }

    override fun bind(item: ListItem) {
        if (item is VideoInfoItem) {
            item.videoItem?.let { video ->
                itemActions.bind(video)

                val context = itemView.getContext()
                titleView.setText(video.title)
                // Stays hidden until the description is measured in the posted check below.
                expandCollapseContainer.visibility = View.GONE

                // The description is hidden when it is missing or equal to the title; otherwise it
                // is linkified with the theme link colour and the bold typeface.
                setTextOrHide(
                        descriptionView,
                        video.description?.let { if (it == video.title) null else it }
                                ?.let {
                                    linkifyText(it, null,
                                            getThemeData(context, ColorRes.link_text),
                                            FlipboardManager.instance.boldTypeface, false, null)
                                })

                // Rows are reused, so an expanded state from an earlier video must not carry over.
                setExpanded(false) // reset to collapsed
                // Posting defers the check until the new text has been laid out under the
                // collapsed line limit.
                descriptionView.post { updateCollapseVisibility() }

                val link = video.link
                if (link != null) {
                    val src = link.image
                    if (src != null) {
                        publisherAvatar.visibility = View.VISIBLE
                        ImageLoader.newRequestBuilder(context).load(src).placeholder(DrawableRes.avatar_placeholder).circleCrop().into(publisherAvatar)
                    } else {
                        publisherAvatar.visibility = View.GONE
                    }

                    // Falls back to the video's name when the link title is blank or missing.
                    val name = link.title?.nullIfBlank() ?: video.name?.nullIfBlank()
                    // Section links in the byline open through actionHandler.openSubsection.
                    publisherName.setText(
                            FeedTextFormatter.buildByline(context, link, name, video.value.getItemPrice(),
                                    getThemeData(context, ColorRes.byline_text),
                                    FlipboardManager.instance.normalTypeface,
                                    video is YoutubeItem,
                                    video.showAttribution,
                                    { sectionLink -> actionHandler.openSubsection(sectionLink) }))

                    // A resource id of 0 clears any badge left from a previous bind.
                    val qualityIndicator = if (video.text == "high") DrawableRes.high_quality_badge else 0
                    publisherName.setCompoundDrawablesWithIntrinsicBounds(qualityIndicator, 0, 0, 0)
                } else {
                    // Clears the publisher fields so a reused row does not show the previous
                    // video's publisher.
                    publisherAvatar.visibility = View.GONE
                    publisherName.setText("")
                    publisherName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
        }
    }
}
