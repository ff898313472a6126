/*
 * Keeps the Branch repository and helper for the launch screen. initBranch starts a session tied
 * to the given activity and passes any properties it delivers to the helper; a null result is
 * ignored.
 */
package flipboard.activities

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchRepository

class LaunchViewModel(
    private val branchRepository: BranchRepository,
    private val branchHelper: BranchHelper,
) : ViewModel() {
    /**
     * Starts the Branch session for the launch; properties that arrive are handed to the helper
     * (and the repository caches them for the screens that follow).
     */
    fun initBranch(activity: Activity) {
        branchRepository.initSession(activity) { properties ->
            properties?.let { branchHelper.setProperties(it) }
        }
    }
}
