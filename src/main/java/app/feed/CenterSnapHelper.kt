package app.feed

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.q_2

class CenterSnapHelper : q_2() {

    private var orientationHelper: OrientationHelper? = null

    private fun distanceToStart(targetView: View, orientationHelper: OrientationHelper): Int {
        // Distance from the view's edge to the helper's start reference. It is used as the scroll
        // needed to bring the view to the start.
        return orientationHelper.g(targetView) - orientationHelper.n()
    }

    private fun findSnapView(
        layoutManager: RecyclerView.LayoutManager,
        orientationHelper: OrientationHelper
    ): View? {
        if (layoutManager is LinearLayoutManager) {
            val p1 = layoutManager.c2()
            val p2 = layoutManager.d2()
            val lastInListVisible = p2 == layoutManager.a0() - 1
            // No snap view is returned when p1 is NO_POSITION or when p2 is the last adapter
            // position. With no snap view, snapping does not happen.
            if (p1 == RecyclerView.NO_POSITION || lastInListVisible) {
                return null
            }
            val startView = layoutManager.D(p1)
            // If less than half of the first view passes the measure, or it is at or below 0,
            // snapping moves to the next position. That only happens while the last item is still
            // not reached.
            return if (orientationHelper.d(startView) < orientationHelper.e(startView) / 2 || orientationHelper.d(startView) <= 0) {
                if (layoutManager.d2() != layoutManager.a0() - 1) layoutManager.D(p1 + 1) else null
            } else {
                startView
            }
        } else {
            return super.h(layoutManager)
        }
    }

    override fun c(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray? {
        // Only index 0 is ever filled in. Index 1 always stays 0.
        val out = IntArray(2) {0}
        if (layoutManager.l()) {
            out[0] = distanceToStart(targetView, getVerticalHelper(layoutManager))
        } else {
            throw IllegalStateException("Vertical linear layout managers are not supported")
        }
        return out
    }


    override fun h(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager is LinearLayoutManager) {
            return if (layoutManager.l()) {
                findSnapView(layoutManager, getVerticalHelper(layoutManager))
            } else {
                throw IllegalStateException("Vertical linear layout managers are not supported")
            }
        }
        return super.h(layoutManager)
    }

    private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        // The helper is created once and cached, so later calls reuse the first layout manager's
        // helper.
        return orientationHelper ?: OrientationHelper.a(layoutManager).also {
            orientationHelper = it
        }
    }
}
