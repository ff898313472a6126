package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import app.R.dimen as DimenRes
import app.util.DimensionUtils
import app.util.inverseLerp
import views.ViewUtils

/**
 * Manages floating views shown over a FrameLayout container, at most one per key, each anchored to an item of a
 * RecyclerView. The container's first child is the content view to which touch events are forwarded.
 */
class FloatingViewCoordinator (containerFrameLayout: FrameLayout, recyclerView: RecyclerView) {
    /**
     * Per-floater state; position and floaterView stay unset until the anchor item is attached.
     */
    internal inner class FloaterInfo (val floater: Floater<out View>) {
        var offset = 0f
        var floaterView: View? = null
        var position = RecyclerView.NO_POSITION

        // Cleared once the floater has been dismissed.
        var collapsible = true
        var visible = false

        // Last known top of the attached anchor item view.
        var anchorY = 0

        val targetY: Int
            get() {
                // Example: with items 3..8 visible, an anchor at 2 is placed one screen height
                // above and one at 9 one screen height below.
                return if (position < layoutManager.findFirstVisibleItemPosition()) {
                    // Anchors above the visible range are placed off screen above.
                    -DimensionUtils.getScreenHeight()
                } else if (position > layoutManager.findLastVisibleItemPosition()) {
                    // Anchors below the visible range are placed off screen below.
                    DimensionUtils.getScreenHeight()
                } else {
                    // Visible anchors follow their item view.
                    anchorY.toInt()
                }
            }
    }

    private val container = containerFrameLayout
    private val context: Context = container.context
    private val contentView = container.getChildAt(0)
    /**
     * Lazy because the RecyclerView may not have its layout manager yet when this coordinator is
     * built; a non-linear one fails on first use.
     */
    private val layoutManager by lazy(LayoutManagerProvider(recyclerView))
    private val elevation = context.resources.getDimension(DimenRes.floater_elevation)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val hitRect = Rect()

    private var dragging = false
    private var downY = 0
    private var touchedView: View? = null

    // Base vertical translation from which collapsible floaters collapse upward.
    var translation = 0f

    // onDismiss is called when a floater's dismiss animation ends.
    var onDismiss: (() -> Unit) = EmptyDismissAction

    // Passed to each visible floater's view; hidden floaters always get false.
    var expanded = false
        set(value) {
            for (info in floaters) {
                // A floater is only made active when it is visible, so hidden floaters never show
                // as expanded.
                ViewUtils.setActive(info.value.floater.getView(), value && info.value.visible)
            }
            field = value
        }

    private val dismissListener = object: FloaterDismissListener {
        override fun onDismiss(position: Int) {
            val info = floaters[position] ?: return
            val floater = info.floater
            val view = floater.getView()
            val offset = info.offset
            // Once dismissed, a floater no longer clamps to its collapsed translation and follows
            // its anchor freely.
            info.collapsible = false
            view.animate()
                    .setDuration(300L)
                    .translationY((info.targetY - view.top).toFloat())
                    .setUpdateListener {
                        // Offset eases from its value at dismissal down to 0 as the animation
                        // runs.
                        info.offset = offset * (1.0f - it.animatedFraction)
                        floater.onSlide(info.offset)
                    }
                    .setListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            view.elevation = 0f
                            // Hidden only if it ended at or above its own height past the base
                            // translation, that is fully off the top.
                            if (view.translationY <= -view.height + translation) {
                                ViewUtils.setActive(view, false)
                                view.visibility = View.INVISIBLE
                            }
                            onDismiss.invoke()
                        }
                    })
                    .start()
        }
    }

    // floaters holds references to each floater (keyed by view type), which manages the types' relationships to
    // adapter position and view attachment state.
    internal val floaters = mutableMapOf<Int, FloaterInfo>()

    init {
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Horizontal-only scrolls cannot move anchors vertically, so layout is skipped.
                if (dy != 0) {
                    for (info in floaters) {
                        layoutFloater(info.value)
                    }
                }
            }
        })
        recyclerView.addOnChildAttachStateChangeListener(FloaterAttachListener(recyclerView, this))
    }

    /**
     * Add a floating view to the container managed by this instance.
     */
    fun addFloater(floater: Floater<out View>, position: Int) {
        // At most one floater per key; an existing one is removed from the container first.
        if (floaters.containsKey(position)) {
            removeFloater(position)
        }
        val info = FloaterInfo(floater)
        floaters[position] = info

        container.addView(floater.getView())
        floater.setOnFloaterDismissListener(dismissListener)
        layoutFloater(info)
    }

    /**
     * Forward the motion event to the content view and to any floater under it, returning whether it was handled.
     */
    fun onTouchEvent(ev: MotionEvent): Boolean {
        var handled = true
        val x = ev.x.roundToInt()
        val y = ev.y.roundToInt()
        // Takes the first visible floater whose hit rect contains the point; order among
        // overlapping floaters follows the map.
        val view = floaters.entries.find { hitTest(it.value.floater.getView(), x, y) }?.value?.floater?.getView()
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A touch starting on a floater goes to both the floater and the content view
                // until it becomes a drag.
                dragging = view != null
                touchedView = view
                if (dragging) {
                    downY = y
                    view?.let { dispatchTouchToView(it, ev) }
                }
                handled = dispatchTouchToView(contentView, ev)
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving past touch slop turns the gesture into a scroll, so the floater gets a
                // cancel and only the content keeps receiving events.
                if (dragging && Math.abs(y - downY) >= touchSlop) {
                    dragging = false
                    touchedView?.let { cancelTouch(it, ev) }
                }
                handled = dispatchTouchToView(contentView, ev)
            }
            MotionEvent.ACTION_UP -> {
                // A tap released inside the floater goes to it, and the content view is cancelled
                // so it does not also act on the tap.
                if (dragging && hitTest(touchedView, x, y)) {
                    touchedView?.let { dispatchTouchToView(it, ev) }
                    cancelTouch(contentView, ev)
                } else {
                    if (dragging) touchedView?.let { cancelTouch(it, ev) }
                    handled = dispatchTouchToView(contentView, ev)
                }
            }
            else -> {
                handled = dispatchTouchToView(contentView, ev)
            }
        }
        return handled
    }

    /**
     * Manually remove a floater's view from the container.
     */
    fun removeFloater(position: Int) {
        val floater = floaters[position]?.floater
        if (floater != null) {
            floater.setOnFloaterDismissListener(null)
            val view = floater.getView()
            ViewUtils.setActive(view, false)
            container.removeView(view)
        }
        floaters.remove(position)
    }

    /**
     * Remove and stop tracking all floating views.
     */
    fun dismissAll() {
        // Iterates a copy because removeFloater mutates the map.
        for (entry in floaters.toMap()) {
            removeFloater(entry.key)
        }
    }

    private fun layoutFloater(info: FloaterInfo) {
        val floater = info.floater
        val view = floater.getView()

        // Update the anchor position based on the vertical position of the floater's view, if possible.
        val position = info.position
        val floaterView = info.floaterView
        floaterView?.let {
            info.anchorY = floaterView.top
        }

        val invisible = position == RecyclerView.NO_POSITION ||
                position > layoutManager.findLastVisibleItemPosition() ||
                !(position >= layoutManager.findFirstVisibleItemPosition() || info.collapsible)
        if (invisible) {
            ViewUtils.setActive(view, false)
            info.visible = false
            view.visibility = View.INVISIBLE
        } else {
            // The collapsed translation bounds how far up (negative) a "collapsible" floating view can move.
            val ty = translation - floater.getCollapseDistance()
            // Set the translation of the floater view according to the y values above.
            val translationY = (info.targetY - view.top).toFloat()
            // Example: translation 0 and collapseDistance 100 give ty -100, so a collapsible
            // floater never moves above -100.
            view.translationY = if (info.collapsible) translationY.coerceAtLeast(ty) else translationY
            // Report the collapse offset to collapsible floaters.
            if (info.collapsible) {
                // Offset runs 0 at the base translation to 1 at full collapse; with those numbers
                // a translation of -50 gives 0.5.
                info.offset = inverseLerp(view.translationY.coerceAtMost(translation), translation, ty)
                floater.onSlide(info.offset)
            }
            // Only use elevation when collapsible and fully collapsed.
            view.elevation = if (info.collapsible && view.translationY == ty) elevation else 0f
            ViewUtils.setActive(view, expanded)
            info.visible = true
            view.visibility = View.VISIBLE
        }
    }

    private fun dispatchTouchToView(view: View, event: MotionEvent): Boolean {
        // Event coordinates are container-relative, so they are shifted into the view's frame and
        // restored afterwards for the next dispatch.
        event.offsetLocation(-view.x, -view.y)
        val handled = view.dispatchTouchEvent(event)
        event.offsetLocation(view.x, view.y)
        return handled
    }

    private fun cancelTouch(view: View, event: MotionEvent) {
        // A copy is sent so the original event keeps its action for later dispatch, and the copy
        // is recycled after use.
        val cancel = MotionEvent.obtain(event)
        cancel.action = MotionEvent.ACTION_CANCEL
        view.dispatchTouchEvent(cancel)
        cancel.recycle()
    }

    private fun hitTest(view: View?, x: Int, y: Int): Boolean {
        if (view != null && view.visibility == View.VISIBLE) {
            view.getHitRect(hitRect)
            return hitRect.contains(x, y)
        }
        return false
    }
}
