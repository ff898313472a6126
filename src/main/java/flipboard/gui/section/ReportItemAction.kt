/*
 * Row action that opens the general report dialog for the feed item in its section, passing the
 * section title and usage filter. Unlike the specific report rows, it picks no reason key itself.
 */
package flipboard.gui.section

import app.feed.ActionListItemHolder
import flipboard.activities.BaseActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class ReportItemAction(
    private val activity: BaseActivity,
    private val item: FeedItem,
    private val section: Section,
    private val sectionTitle: String,
    private val filter: UsageEvent.Filter
) : (ActionListItemHolder) -> Unit {
    override fun invoke(actionItemViewHolder: ActionListItemHolder) {
        SectionItemMenus.showReportDialog(activity, item, section, sectionTitle, filter)
    }
}
