package app.feed.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.q_2
import androidx.recyclerview.widget.u_2

/**
 * A snap helper that also accepts a function to further determine
 * whether or not the given child view can be snapped to.
 */
internal class SnapToChildHelper(
    private val canSnapToChild: (view: View) -> Boolean
) : q_2() {
    /**
     * Cached helper, rebuilt when the layout manager changes.
     */
    private var or: u_2? = null

    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): u_2 {
        return or.let { helper ->
            if (helper == null || helper.k() !== layoutManager) {
                u_2.c(layoutManager).also { newHelper ->
                    or = newHelper
                }
            } else {
                helper
            }
        }
    }

    /**
     * Returning false leaves flings to default handling.
     */
    override fun a(velocityX: Int, velocityY: Int): Boolean = false

    override fun h(layoutManager: RecyclerView.LayoutManager): View? {
        val childCount = layoutManager.K()
        if (childCount == 0) {
            return null
        }

        var closestChild: View? = null
        val helper = getOrientationHelper(layoutManager)
        // When clipping to padding, the center is measured inside the padded area; otherwise half
        // the total size.
        val center =
            if (layoutManager.O()) {
                helper.n() + helper.o() / 2
            } else {
                helper.h() / 2
            }
        var absClosest = Integer.MAX_VALUE

        for (i in 0 until childCount) {
            val child = layoutManager.J(i)
            child?.let {
                // Children rejected by the predicate are skipped; null is returned if every child
                // is rejected.
                if (canSnapToChild(it)) {
                    val childCenter = helper.g(child) + helper.e(child) / 2
                    val absDistance = Math.abs(childCenter - center)

                    // Strict less-than means the earliest child wins on equal distance.
                    if (absDistance < absClosest) {
                        absClosest = absDistance
                        closestChild = child
                    }
                }
            }
        }

        return closestChild
    }
}
