/*
 * Shows a full-window popup that dims the screen, points an arrow at an anchor view and places a
 * hint or popover bubble beside it. The init block inflates the bubble, wraps it in PopoverLayout
 * and makes the window fill its parent so the layout can draw the dim layer and position
 * everything itself. show() saves and disables the anchor's long-click and tooltip, registers for
 * back presses and subscribes to activity events; dismiss() restores the saved values, unregisters
 * and notifies the listener. PopoverLayout measures where the anchor sits, picks the side for
 * arrow and bubble, and routes touches either to the anchor or to dismissal.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.O
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import app.feed.ShareHelper.assertUiThread
import app.feed.bindToView
import app.feed.getActivity
import flipboard.activities.FlipboardActivity
import app.R.attr as ColorRes
import app.R.style as ConsentTheme
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.util.ActivityTracker
import app.util.DimensionUtils
import app.util.MathUtils
import app.util.getColor
import app.util.getThemeData
import app.util.observeOnMainThread
import app.util.setTextOrHide
import kotlin.math.min

/**
 * When given, darkeningPaintColor becomes the fill of the full-window dim layer; otherwise that
 * layer stays transparent. isAnchorViewTouchable turns on the circular hole over the anchor, the
 * forwarding of touches to it, and the save and restore of its long-click and tooltip state.
 */
class PopoverWindow(
    context: Context,
    private val anchorView: View,
    private val orientation: Orientation,
    private val isAnchorViewTouchable: Boolean = true,
    darkeningPaintColor: Int? = null,
    hintText: String,
    closeText: String? = null,
    useHintStyle: Boolean,

    /** Called when the window is dismissed */
    private val onDismissListener: (() -> Unit)? = null,

    /** Called when the window is dismissed as a result of the anchor being clicked */
    private val onAnchorClick: ((popover: PopupWindow) -> Unit)? = null
) : PopupWindow(context), FlipboardActivity.BackPressListener {
    /**
     * Resolves the hint and close texts from resource ids through context.getString; a null
     * closeText stays null.
     */
    constructor(
        context: Context,
        anchorView: View,
        orientation: Orientation,
        isAnchorViewTouchable: Boolean = true,
        darkeningPaintColor: Int? = null,
        hintText: Int,
        closeText: Int? = null,
        useHintStyle: Boolean,
        onDismissListener: (() -> Unit)? = null,
        onAnchorClick: ((PopupWindow) -> Unit)? = null
    ) : this(context, anchorView, orientation, isAnchorViewTouchable, darkeningPaintColor, context.getString(hintText),
            closeText?.let { context.getString(it) }, useHintStyle, onDismissListener, onAnchorClick)

    /**
     * A popover with the text [textId] pointing at [anchor]; without an arrow ([showArrow] false) it
     * takes the hint style.
     */
    constructor(context: Context, anchor: View, orientation: Orientation, textId: Int, showArrow: Boolean) :
        this(context, anchor, orientation, hintText = textId, useHintStyle = !showArrow)

    /**
     * A popover showing [text], with [descriptionRes] as its spoken description; [bold] sets the
     * text in bold.
     */
    constructor(context: Context, anchorView: View, orientation: Orientation, isAnchorViewTouchable: Boolean,
                text: Int, descriptionRes: Int, bold: Boolean) :
        this(context, anchorView, orientation, isAnchorViewTouchable, hintText = text, useHintStyle = false) {
        // This body runs after the primary constructor's init block, so popoverContentView is
        // already inflated and its hint text already set.
        popoverContentView.contentDescription = context.getString(descriptionRes)
        popoverContentView.findViewById<TextView>(IdRes.popoverHintText)
            .setTypeface(null, if (bold) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
    }

    /**
     * VERTICAL puts the arrow and bubble above or below the anchor, HORIZONTAL to its left or
     * right.
     */
    enum class Orientation {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * layout is the window's whole content view; popoverContentView is the inflated bubble it
     * positions.
     */
    private val layout: PopoverLayout
    private val popoverContentView: View

    /** If true, dismiss popup when touched anywhere even within the popup's contents */
    var dismissOnTouch = false

    /**
     * The var dismissOnTouch already generates a JVM setter named setDismissOnTouch, so this
     * function needs another JVM name to avoid a clash.
     */
    @JvmName("dismissOnTouchOf")
    fun setDismissOnTouch(dismiss: Boolean) {
        dismissOnTouch = dismiss
    }

    /**
     * Captured in show() and written back in dismiss(); if dismiss() runs without a prior show(),
     * these defaults are applied to the anchor.
     */
    private var savedLongClickable = true
    private var savedTooltipText: CharSequence? = null

    /**
     * The hint style and the regular popover style read different theme attributes for the arrow
     * fill.
     */
    private val arrowColor: Int = if (useHintStyle) {
        getThemeData(context, ColorRes.hintArrowColor)
    } else {
        getThemeData(context, ColorRes.popoverArrowColor)
    }

    init {
        popoverContentView = if (useHintStyle) {
            View.inflate(context, LayoutRes.popoverHint, null)
        } else {
            View.inflate(context, LayoutRes.popover, null)
        }
        layout = PopoverLayout(context, popoverContentView, arrowColor)
        // setArrowColor only changes the dim fill paint, not the arrow, so this colour darkens the
        // window around the bubble.
        if (darkeningPaintColor != null) {
            layout.setArrowColor(darkeningPaintColor)
        }
        animationStyle = ConsentTheme.popoverAnimation
        // With no background and MATCH_PARENT in both directions, the window covers the whole
        // parent and PopoverLayout paints everything it shows.
        setBackgroundDrawable(null)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        contentView = layout
        // onTouchEvent reads this flag to decide whether a touch outside the bubble dismisses the
        // window.
        isOutsideTouchable = true
        popoverContentView.findViewById<TextView>(IdRes.popoverHintText).text = hintText
        val dismissButton = popoverContentView.findViewById<TextView>(IdRes.popoverCloseButton)
        dismissButton.setTextOrHide(closeText)
        dismissButton.setOnClickListener { this@PopoverWindow.dismissOnClick(it) }
    }

    private fun dismissOnClick(v: View) {
        dismiss()
    }

    /**
     * Any ActivityStarted event dismisses the popover unless the activity the layout belongs to is
     * already finishing.
     */
    private fun onDismissEvent(event: ActivityTracker.ActivityEvent) {
        if (event is ActivityTracker.ActivityEvent.ActivityStarted) {
            if (!layout.getActivity().isFinishing) {
                dismiss()
            }
        }
    }

    /**
     * Returns true, consuming the back press, only when the popover was showing and has just been
     * dismissed.
     */
    override fun consumeBackPress(): Boolean {
        val isShowing = isShowing
        if (isShowing) {
            dismiss()
        }
        return isShowing
    }

    /**
     * Puts back the anchor state saved in show(), drops focus, closes the window, unregisters the
     * back-press listener, then calls onDismissListener.
     */
    override fun dismiss() {
        assertUiThread("PopoverWindow:dismiss")
        if (isAnchorViewTouchable) {
            anchorView.isLongClickable = savedLongClickable
            if (SDK_INT >= O) {
                anchorView.tooltipText = savedTooltipText
            }
        }
        isFocusable = false
        super.dismiss()
        val context = DimensionUtils.unwrapContext(anchorView.context)
        if (context is FlipboardActivity) {
            context.removeBackPressListener(this)
        }
        onDismissListener?.invoke()
    }

    /**
     * Returns before any state is saved when the activity is finishing, so nothing is shown and no
     * listeners are registered.
     */
    fun show() {
        val context = DimensionUtils.unwrapContext(anchorView.context)
        if  (context is Activity && context.isFinishing) {
            // Nothing to show for an activity that is already finishing.
            return
        }
        assertUiThread("PopoverWindow:show")
        if (isAnchorViewTouchable) {
            savedLongClickable = anchorView.isLongClickable
            anchorView.isLongClickable = false
            if (SDK_INT >= O) {
                savedTooltipText = anchorView.tooltipText
                anchorView.tooltipText = null
            }
        }
        // The window fills the parent, so it is placed at 0,0 and PopoverLayout positions the
        // arrow and bubble relative to the anchor.
        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
        isFocusable = true
        if (context is FlipboardActivity) {
            context.addBackPressListener(this)
        }
        // Activity events arrive on the main thread and feed onDismissEvent; the subscription is
        // tied to layout through bindToView.
        ActivityTracker.instance.events
                .observeOnMainThread()
                .bindToView(layout)
                .doOnNext { onDismissEvent(it) }
                .subscribe()
    }

    /**
     * Inner class, so it reads the window's orientation, anchorView, isAnchorViewTouchable and
     * dismissOnTouch and can call dismiss().
     */
    private inner class PopoverLayout(context: Context, private val contentView: View, arrowFillColor: Int)
        : FrameLayout(context) {
        private val arrow: TriangleView = TriangleView(context)
        /**
         * Set in onMeasure and read in onLayout: true when the anchor is in the lower half, so the
         * bubble goes above it with the arrow pointing down.
         */
        private var arrowBelow: Boolean = false
        /**
         * Set in onMeasure: true when the anchor is in the right half, so the bubble goes to its
         * left with the arrow pointing right.
         */
        private var arrowOnRight: Boolean = false
        /**
         * Anchor bounds in this layout's coordinates, refreshed on each measure and used for
         * drawing, layout and touch hit tests.
         */
        private val anchorRect = Rect()
        private val anchorLocation = IntArray(2)
        /**
         * Marks a press that began on the anchor, so the matching UP or a CANCEL is forwarded to
         * the anchor only for that gesture.
         */
        private var touchPressed = false
        private var dimColor: Int
        private val fillPaint: Paint
        private val clearPaint: Paint

        init {
            dimColor = getColor(context, android.R.color.transparent)
            fillPaint = Paint().apply {
                style = Paint.Style.FILL
                color = dimColor
            }
            // CLEAR mode erases the pixels it covers, cutting through the dim fill drawn before
            // it.
            clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
            addView(contentView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            arrow.setFillColor(arrowFillColor)
            arrow.setSize(context.resources.getDimensionPixelSize(DimenRes.popoverArrowWidth),
                    context.resources.getDimensionPixelSize(DimenRes.popoverArrowHeight))
            addView(arrow)
        }

        fun setArrowColor(color: Int) {
            fillPaint.color = color
            dimColor = color
        }

        /** Fills the whole window with the darkening color. */
        override fun dispatchDraw(canvas: Canvas) {
            // Order matters: the dim fill first, then the hole, then super.dispatchDraw so the
            // arrow and bubble sit above both.
            canvas.drawRect(0f, 0f, this.width.toFloat(), this.height.toFloat(), fillPaint)

            // Clear a hole over the anchor to show that it's something touchable.
            if (isAnchorViewTouchable) {
                // The hole is a circle of half the anchor's width at its centre, e.g. a 48 px wide
                // anchor gets a 24 px radius.
                canvas.drawCircle(anchorRect.exactCenterX(), anchorRect.exactCenterY(), anchorRect.width() / 2f, clearPaint)
            }

            super.dispatchDraw(canvas)
        }

        /**
         * Centres arrow and bubble on the anchor along the cross axis and clamps the bubble on
         * that axis to stay inside the layout. Vertical example: anchor left 100 and width 40,
         * bubble 200 wide, layout 1080 wide gives contentLeft 100 + (40 - 200) / 2 = 20, within
         * 0..880.
         */
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            var arrowLeft = 0
            var arrowTop = 0
            var contentLeft: Int
            var contentTop = 0
            if (orientation == Orientation.VERTICAL) {
                arrowLeft = anchorRect.left + (anchorView.measuredWidth - arrow.measuredWidth) / 2
                // With arrowBelow the arrow ends at the anchor's top edge and the bubble sits
                // above the arrow; otherwise both stack down from the anchor's bottom.
                arrowTop = if (arrowBelow) anchorRect.top - arrow.measuredHeight else anchorRect.bottom
                contentLeft = anchorRect.left + (anchorView.measuredWidth - contentView.measuredWidth) / 2
                contentLeft = MathUtils.clamp(contentLeft, 0, r - l - contentView.measuredWidth)
                contentTop = if (arrowBelow) anchorRect.top - contentView.measuredHeight - arrow.measuredHeight else anchorRect.bottom + arrow.measuredHeight
            } else {
                arrowLeft = if (arrowOnRight) anchorRect.left - arrow.measuredWidth else anchorRect.right
                arrowTop = anchorRect.top + (anchorView.measuredHeight - arrow.measuredHeight) / 2
                contentLeft = if (arrowOnRight) anchorRect.left - contentView.measuredWidth - arrow.measuredWidth else anchorRect.right + arrow.measuredWidth
                contentTop = anchorRect.top + (anchorView.measuredHeight - contentView.measuredHeight) / 2
                contentTop = MathUtils.clamp(contentTop, 0, b - t - contentView.measuredHeight)
            }
            arrow.layout(arrowLeft, arrowTop, arrowLeft + arrow.measuredWidth, arrowTop + arrow.measuredHeight)
            contentView.layout(contentLeft, contentTop, contentLeft + contentView.measuredWidth, contentTop + contentView.measuredHeight)
        }

        /**
         * Recomputes the anchor rect and chooses the side from the anchor's centre. Example:
         * height 2000, anchor top 1500 and height 100 give centre 1550 >= 1000, so arrowBelow and
         * the bubble may use at most 1500 minus arrow height minus status bar height.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            arrow.measure(widthMeasureSpec, heightMeasureSpec)
            DimensionUtils.getRelativeLocation(anchorView, this, anchorLocation)
            anchorRect.set(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchorView.width, anchorLocation[1] + anchorView.height)

            val contentWidth: Int
            val contentHeight: Int

            val widthSize = MeasureSpec.getSize(widthMeasureSpec)
            val heightSize = MeasureSpec.getSize(heightMeasureSpec)
            if (orientation == Orientation.VERTICAL) {
                arrowBelow = anchorRect.top + anchorView.height / 2 >= heightSize / 2
                if (arrowBelow) { // anchor in the lower half: place the content above it, below the status bar
                    contentHeight = anchorRect.top - arrow.measuredHeight - DimensionUtils.getStatusBarHeight(context)
                    arrow.setPointDirection(TriangleView.Direction.DOWN)
                } else {
                    contentHeight = heightSize - anchorRect.bottom - arrow.measuredHeight
                    arrow.setPointDirection(TriangleView.Direction.UP)
                }
                // Bubble width is capped by both the window width and popoverMaxSize.
                contentWidth = min(widthSize, resources.getDimensionPixelSize(DimenRes.popoverMaxSize))
            } else {
                arrowOnRight = anchorRect.left + anchorView.width / 2 >= widthSize / 2
                if (arrowOnRight) {
                    contentWidth = anchorRect.left - arrow.measuredWidth
                    arrow.setPointDirection(TriangleView.Direction.RIGHT)
                } else {
                    contentWidth = widthSize - anchorRect.right - arrow.measuredWidth
                    arrow.setPointDirection(TriangleView.Direction.LEFT)
                }
                // Bubble height is capped by the window height less the status bar and by
                // popoverMaxSize.
                contentHeight = min(heightSize - DimensionUtils.getStatusBarHeight(context), resources.getDimensionPixelSize(DimenRes.popoverMaxSize))
            }

            // AT_MOST lets the bubble take less than the space worked out above.
            contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST))
            setMeasuredDimension(widthSize, heightSize)
        }

        /**
         * Copies of DOWN and UP on the anchor go to the anchor view; moving off it sends a CANCEL
         * copy. The anchor test runs before the bubble test, so a touch in both counts as the
         * anchor.
         */
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            val touchOnAnchor = DimensionUtils.isEventInRect(ev, anchorRect)

            if (isAnchorViewTouchable) {
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (touchOnAnchor) {
                            touchPressed = true
                            val eventCopy = MotionEvent.obtain(ev)
                            anchorView.onTouchEvent(eventCopy)
                            eventCopy.recycle()
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (touchPressed) {
                            touchPressed = false
                            val eventCopy = MotionEvent.obtain(ev)
                            anchorView.onTouchEvent(eventCopy)
                            eventCopy.recycle()
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (touchPressed && !touchOnAnchor) {
                            touchPressed = false
                            val eventCopy = MotionEvent.obtain(ev)
                            eventCopy.action = MotionEvent.ACTION_CANCEL
                            anchorView.onTouchEvent(eventCopy)
                            eventCopy.recycle()
                        }
                    }
                }
            }

            // Every event on the anchor is consumed; on UP the anchor has already been sent the UP
            // above before dismiss() and onAnchorClick run.
            if (isAnchorViewTouchable && touchOnAnchor) {
                if (ev.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    onAnchorClick?.invoke(this@PopoverWindow)
                }
                return true
            } else if (DimensionUtils.isEventInView(ev, contentView)) {
                if (dismissOnTouch) {
                    if (ev.action == MotionEvent.ACTION_UP) {
                        dismiss()
                    }
                    return true
                }
            } else if (isOutsideTouchable) {
                dismiss()
                return true
            }
            return false
        }
    }
}
