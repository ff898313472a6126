/*
 * Snaps a horizontal RecyclerView to the child nearest its center, skipping children the supplied
 * predicate rejects. onFling returns false, so flings scroll as usual and snapping comes only from
 * findSnapView once the list settles. The orientation helper is cached and rebuilt only when a
 * different layout manager is passed.
 */
package app.feed.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper

/**
 * A snap helper that also accepts a function to further determine
 * whether or not the given child view can be snapped to.
 */
internal class ItemSnapHelper(
    private val canSnapToChild: (view: View) -> Boolean
) : LinearSnapHelper() {
    private var or: OrientationHelper? = null

    /**
     * The cached helper is reused only for the same layout manager instance, compared by identity,
     * and a new one is always horizontal, whatever the layout's orientation.
     */
    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        return or.let { helper ->
            if (helper == null || helper.layoutManager !== layoutManager) {
                OrientationHelper.createHorizontalHelper(layoutManager).also { newHelper ->
                    or = newHelper
                }
            } else {
                helper
            }
        }
    }

    override fun onFling(velocityX: Int, velocityY: Int): Boolean = false

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val childCount = layoutManager.childCount
        if (childCount == 0) {
            return null
        }

        var closestChild: View? = null
        val helper = getOrientationHelper(layoutManager)
        // With clipToPadding the center is the middle of the padded area, otherwise half of end.
        // Example: startAfterPadding 16 and totalSpace 1000 give a center of 516.
        val center =
            if (layoutManager.clipToPadding) {
                helper.startAfterPadding + helper.totalSpace / 2
            } else {
                helper.end / 2
            }
        var absClosest = Integer.MAX_VALUE

        // A child starting at 400 and 200 wide has its center at 500, 16 from a 516 center. Only a
        // strictly smaller distance replaces the best, so ties keep the earlier child, and null is
        // returned when no child passes the predicate.
        for (i in 0 until childCount) {
            val child = layoutManager.getChildAt(i)
            child?.let {
                if (canSnapToChild(it)) {
                    val childCenter = helper.getDecoratedStart(child) + helper.getDecoratedMeasurement(child) / 2
                    val absDistance = Math.abs(childCenter - center)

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
