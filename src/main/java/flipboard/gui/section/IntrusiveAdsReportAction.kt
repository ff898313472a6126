/*
 * Row action for reporting an intrusive ad. It opens feedback options with the keys "intrusiveads"
 * and "intrusive_ad", and passes false explicitly where the other report rows keep that argument's
 * default.
 */
package flipboard.gui.section

import app.feed.ActionListItemHolder
import flipboard.activities.BaseActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class IntrusiveAdsReportAction(
    private val activity: BaseActivity,
    private val item: FeedItem,
    private val section: Section,
    private val sectionTitle: String,
    private val filter: UsageEvent.Filter
) : (ActionListItemHolder) -> Unit {
    override fun invoke(actionItemViewHolder: ActionListItemHolder) {
        SectionItemMenus.showFeedbackOptions(activity, item, section, sectionTitle, "intrusiveads", "intrusive_ad", false, filter)
    }
}
