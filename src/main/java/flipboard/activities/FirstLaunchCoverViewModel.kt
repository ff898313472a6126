/*
 * Reports whether the Branch repository is initialized, which lets the cover activity choose its
 * usage event category.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class FirstLaunchCoverViewModel @Inject constructor(
    private val branchRepository: BranchRepository,
) : ViewModel() {
    fun isBranchAvailable() = branchRepository.isInitialized()
}
