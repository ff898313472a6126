package flipboard.gui.section

import app.feed.ActionListItemHolder
import app.feed.AdLauncher
import flipboard.activities.BaseActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.R.string as StringRes

internal class CopyrightInfringementAction(
    private val item: FeedItem,
    private val section: Section,
    private val referrer: String?,
    private val filter: UsageEvent.Filter,
    private val activity: BaseActivity
) : (ActionListItemHolder) -> Unit {
    override fun invoke(actionItemViewHolder: ActionListItemHolder) {
        // The report is logged before the page opens, and the same referrer is passed to both
        // calls.
        SectionItemMenus.logReport(item, section, true, "infringe_copyright", referrer, filter)
        activity.let { AdLauncher.launchUrl(it, it.getString(StringRes.copyright_page_title), FlipboardSettings.config.copyrightUrl, referrer) }
    }
}
