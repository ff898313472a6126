package app.bridge

import app.magazine.MagazineRepository
import com.flipboard.branch.BranchRepository

interface AppComponent {
    val analyticsClient: MagazineRepository
    val branch: BranchRepository
    /**
     * Element type is po.w_2 as stated.
     */
    val accounts: List<po.w_2>
}
