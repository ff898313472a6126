/*
 * Exposes the cached properties from the repository and submits usage events for the
 * recommended-follow screen. Enter and exit events share the branch_firstlaunch category, the
 * recommended_follow type and nav_from "firstlaunch". Only the exit event carries a success flag.
 */
package flipboard.activities

import android.content.Context
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchRepository
import com.flipboard.data.models.BranchProperties
import flipboard.toolbox.usage.UsageEvent

class RecommendedFollowViewModel(
    private val branchRepository: BranchRepository
) : ViewModel() {

    /**
     * A null result makes the activity finish with a cancelled result instead of binding views.
     */
    fun loadBranchProperties(context: Context): BranchProperties? = branchRepository.getCachedProperties(context)

    fun submitEnterEvent() {
        UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.branch_firstlaunch
        ).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.recommended_follow)
            set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
            submit()
        }
    }

    fun submitExitEvent(success: Boolean) {
        UsageEvent.create(
            UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.branch_firstlaunch
        ).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.recommended_follow)
            set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
            submit()
        }
    }
}
