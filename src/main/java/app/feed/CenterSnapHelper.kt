/*
 * Snaps a horizontal RecyclerView so that a chosen item's leading edge lines up with the list's
 * padded start. The public findSnapView override picks the target view through the private
 * overload, then calculateDistanceToFinalSnap measures how far that view's start sits from the
 * padded start. Both share one horizontal OrientationHelper, created on first use and kept in a
 * field. Vertical LinearLayoutManagers throw IllegalStateException, and other layout managers fall
 * back to LinearSnapHelper.
 */
package app.feed

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

class CenterSnapHelper : LinearSnapHelper() {

    private var orientationHelper: OrientationHelper? = null

    /**
     * Positive when the view starts after the padded start: a decorated start of 40 with start
     * padding 16 gives 24 px to scroll.
     */
    private fun distanceToStart(targetView: View, orientationHelper: OrientationHelper): Int {
        return orientationHelper.getDecoratedStart(targetView) - orientationHelper.startAfterPadding
    }

    private fun findSnapView(
        layoutManager: RecyclerView.LayoutManager,
        orientationHelper: OrientationHelper
    ): View? {
        if (layoutManager is LinearLayoutManager) {
            val p1 = layoutManager.findFirstVisibleItemPosition()
            val p2 = layoutManager.findLastCompletelyVisibleItemPosition()
            val lastInListVisible = p2 == layoutManager.itemCount - 1
            // Returning null when nothing is visible or the final item is fully shown means no
            // snap happens, so the list can rest at its end.
            if (p1 == RecyclerView.NO_POSITION || lastInListVisible) {
                return null
            }
            val startView = layoutManager.findViewByPosition(p1)
            // Moves on to the next item when less than half of the first one is still showing. For
            // a 300 px item, an end at 120 is under 150 and picks p1 + 1, while an end at 200
            // keeps the first item.
            return if (orientationHelper.getDecoratedEnd(startView) < orientationHelper.getDecoratedMeasurement(startView) / 2 || orientationHelper.getDecoratedEnd(startView) <= 0) {
                if (layoutManager.findLastCompletelyVisibleItemPosition() != layoutManager.itemCount - 1) layoutManager.findViewByPosition(p1 + 1) else null
            } else {
                startView
            }
        } else {
            return super.findSnapView(layoutManager)
        }
    }

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray? {
        // Only the x distance is filled in; the y entry stays 0.
        val out = IntArray(2) {0}
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, getVerticalHelper(layoutManager))
        } else {
            throw IllegalStateException("Vertical linear layout managers are not supported")
        }
        return out
    }


    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager is LinearLayoutManager) {
            return if (layoutManager.canScrollHorizontally()) {
                findSnapView(layoutManager, getVerticalHelper(layoutManager))
            } else {
                throw IllegalStateException("Vertical linear layout managers are not supported")
            }
        }
        return super.findSnapView(layoutManager)
    }

    private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        // Cached in orientationHelper after the first call, so later calls reuse the helper built
        // for whichever layout manager came first.
        return orientationHelper ?: OrientationHelper.createHorizontalHelper(layoutManager).also {
            orientationHelper = it
        }
    }
}
