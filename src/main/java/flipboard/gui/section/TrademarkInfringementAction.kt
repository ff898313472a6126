/*
 * Handles the trademark-infringement report row. It logs the report under the reason key
 * "infringe_ip", then opens the configured trademark URL under a localized page title.
 */
package flipboard.gui.section

import app.feed.ActionListItemHolder
import app.feed.AdLauncher
import flipboard.activities.BaseActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.R.string as StringRes

internal class TrademarkInfringementAction(
    private val item: FeedItem,
    private val section: Section,
    private val referrer: String?,
    private val filter: UsageEvent.Filter,
    private val activity: BaseActivity
) : (ActionListItemHolder) -> Unit {
    override fun invoke(actionItemViewHolder: ActionListItemHolder) {
        SectionItemMenus.logReport(item, section, true, "infringe_ip", referrer, filter)
        activity.let { AdLauncher.launchUrl(it, it.getString(StringRes.trademark_page_title), FlipboardSettings.config.trademarkUrl, referrer) }
    }
}
