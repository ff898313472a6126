/*
 * Reports a feed item as paywalled directly, with no dialog. It flags the item through the API
 * client, logs the report, then emits a REPORT_PAYWALL event on the current user's item events.
 */
package flipboard.gui.section

import app.feed.ActionListItemHolder
import app.util.subscribeOnIo
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent
import rx.ResultSubscriber

internal class ReportPaywallAction(
    private val item: FeedItem,
    private val section: Section,
    private val referrer: String,
    private val filter: UsageEvent.Filter
) : (ActionListItemHolder) -> Unit {
    override fun invoke(actionItemViewHolder: ActionListItemHolder) {
        FlipboardManager.accessor.apply {
            val api = instance().flapClient.client
            val socialActivityId = item.socialActivityId
            // A section id set on the item for flagging takes precedence; otherwise the section's
            // remote id is used.
            val sectionId = item.sectionIdToReportWhenFlagged ?: section.getRemoteId()
            // The flag request is subscribed without waiting for its result, so the logging and
            // the event below run straight after it.
            api.flagItemByType(socialActivityId, sectionId, item.sourceURL, "paywall").subscribeOnIo().subscribe(ResultSubscriber())
            SectionItemMenus.logReport(item, section, true, "paywall", referrer, filter)
            instance().getCurrentUser().itemEvents.emit(UserManager.FeedItemEvent(UserManager.FeedItemAction.REPORT_PAYWALL, item))
        }
    }
}
