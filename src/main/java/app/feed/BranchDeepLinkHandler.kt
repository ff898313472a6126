/*
 * Handles a Branch deep link by storing its referring link as the pending URL on the shared
 * FlipboardManager and logging an enter usage event. The same constant string is both returned by
 * getDeepLinkUrl and set as the pending nav source.
 */
package app.feed

import com.flipboard.branch.BranchHelper
import com.flipboard.data.models.BranchProperties
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

object BranchDeepLinkHandler : BranchHelper {
    private val deepLinkUrl = "branch_deep_link"

    override fun getDeepLinkUrl(): String? = deepLinkUrl

    override fun setProperties(branchProperties: BranchProperties) {
        with(FlipboardManager.instance) {
            setPendingNavSource(deepLinkUrl)
            setPendingUrl(branchProperties.referringLink)
        }

        // The event marks the user as existing or new depending on whether onboarding is complete,
        // and carries the referring link and the link's remote section id.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.branch_deep_link)
            set(UsageEvent.CommonEventData.method, if (OnboardingState.isOnboardingComplete()) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
            set(UsageEvent.CommonEventData.url, branchProperties.referringLink)
            set(UsageEvent.CommonEventData.section_id, branchProperties.remoteId)
        }.submit()
    }
}
