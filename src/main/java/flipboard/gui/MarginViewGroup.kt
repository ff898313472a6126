/*
 * Gives ViewGroup subclasses children that carry MarginLayoutParams, plus static helpers that
 * measure children with their margins and place one child at a time against an edge. Measuring
 * must come first, because every layout helper reads measuredWidth and measuredHeight. Each layout
 * helper returns the space the child used, margins included, so a caller can move a running
 * coordinate past it before placing the next child. Null and GONE children are skipped throughout:
 * they are not measured, not laid out, and count as zero size.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Helpers cast each child's layoutParams to MarginLayoutParams, and the overrides below ensure
 * that children added to this group get that type.
 */
abstract class MarginViewGroup : ViewGroup {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * When a child arrives with any other params type, ViewGroup replaces them with
     * generateLayoutParams(p) instead of keeping them.
     */
    override fun checkLayoutParams(p: LayoutParams): Boolean {
        return p is MarginLayoutParams
    }

    /**
     * Used when a child is added without params: it fills the parent on both axes and has zero
     * margins.
     */
    override fun generateDefaultLayoutParams(): LayoutParams {
        return MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * Built from XML attributes, so layout_margin values set in the layout file reach the helpers.
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    /**
     * The framework copy from a plain LayoutParams keeps width and height only, so a converted
     * child starts with zero margins.
     */
    override fun generateLayoutParams(p: LayoutParams): LayoutParams {
        return MarginLayoutParams(p)
    }

    /**
     * A GONE child is not measured and keeps its old measured size, which is harmless because the
     * outer-size and layout helpers report zero for it.
     */
    override fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        if (child != null && child.visibility != View.GONE) {
            super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
        }
    }

    /**
     * Passes zero used space on both axes, so the child may take the whole parent spec minus its
     * own margins.
     */
    protected fun measureChildSimple(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
    }

    companion object {

        /**
         * START and END gravity are resolved against the child's own layout direction. A gravity
         * that is neither LEFT nor RIGHT, including no gravity at all, centers the child between
         * the bounds after removing both margins. Example: bounds 0 to 100, margins 10 and 10,
         * width 40 gives 10 + (100 - 10 - 40 - 10) / 2 = 30, so the child spans 30 to 70.
         */
        @SuppressLint("RtlHardcoded")
        private fun resolveHorizontalPosition(
            child: View,
                childLp: MarginLayoutParams,
                childWidth: Int,
                leftBound: Int,
                rightBound: Int,
                gravity: Int
        ): Int {
            when (Gravity.getAbsoluteGravity(gravity, child.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.LEFT -> {
                    return leftBound + childLp.leftMargin
                }
                Gravity.RIGHT -> {
                    return rightBound - childLp.rightMargin - childWidth
                }
                else -> return leftBound +
                        childLp.leftMargin +
                        ((rightBound - leftBound -
                                childLp.leftMargin -
                                childWidth -
                                childLp.rightMargin) / 2)
            }
        }

        /**
         * Vertical gravity has no start or end form, so it is masked directly. Any value other
         * than TOP or BOTTOM, such as CENTER_VERTICAL or no gravity, centers the child. Example:
         * bounds 0 to 200, top margin 0, bottom margin 20, height 80 gives 0 + (200 - 0 - 80 - 20)
         * / 2 = 50.
         */
        private fun resolveVerticalPosition(childLp: MarginLayoutParams, childHeight: Int, topBound: Int, bottomBound: Int, gravity: Int): Int {
            when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> {
                    return topBound + childLp.topMargin
                }
                Gravity.BOTTOM -> {
                    return bottomBound - childLp.bottomMargin - childHeight
                }
                else -> return topBound +
                        childLp.topMargin +
                        ((bottomBound - topBound -
                                childLp.topMargin -
                                childHeight -
                                childLp.bottomMargin) / 2)
            }
        }

        /**
         * Sums the measured height and both vertical margins, so it is only meaningful after
         * measuring. Example: margins 4 and 6 with a measured height of 50 give 60.
         */
        @JvmStatic
        fun getOuterHeight(child: View?): Int {
            return if (child == null || child.visibility == View.GONE) {
                0
            } else {
                val lp = child.layoutParams as MarginLayoutParams
                lp.topMargin + child.measuredHeight + lp.bottomMargin
            }
        }

        @JvmStatic
        fun getOuterWidth(child: View?): Int {
            return if (child == null || child.visibility == View.GONE) {
                0
            } else {
                val lp = child.layoutParams as MarginLayoutParams
                lp.leftMargin + child.measuredWidth + lp.rightMargin
            }
        }

        /**
         * Centers the measured size inside the box and then shifts it by the left and top margins
         * only; right and bottom margins play no part. Example: left 0, right 100, width 40 and
         * left margin 10 give childLeft 10 + 30 = 40. Nothing is returned.
         */
        fun layoutCentered(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (view == null || view.visibility == View.GONE) {
                return
            }

            val lp = view.layoutParams as MarginLayoutParams
            val width = view.measuredWidth
            val height = view.measuredHeight

            val childLeft = lp.leftMargin + left + (right - left - width) / 2
            val childTop = lp.topMargin + top + (bottom - top - height) / 2

            view.layout(childLeft, childTop, childLeft + width, childTop + height)
        }

        /**
         * Places the child so that its bottom margin ends at the given bottom. Example: bottom
         * 500, bottom margin 8 and height 100 put the child at 392 to 492. The returned height
         * includes both margins, so a caller stacking upward subtracts it.
         */
        @JvmStatic
        fun layoutBottomAligned(child: View?, bottom: Int, leftBound: Int, rightBound: Int, gravity: Int): Int {

            if (child == null || child.visibility == View.GONE) {
                return 0
            }

            val lp = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight

            val paddedLeft = resolveHorizontalPosition(child, lp, width, leftBound, rightBound, gravity)
            val paddedBottom = bottom - lp.bottomMargin

            child.layout(paddedLeft, paddedBottom - height, paddedLeft + width, paddedBottom)

            return lp.topMargin + height + lp.bottomMargin
        }

        // Returns the used width, negative when the child was laid out against the right edge.
        fun layoutHorizontalRtl(child: View?, end: Int, topBound: Int, bottomBound: Int, gravity: Int, isLayoutRtl: Boolean): Int {
            // With an RTL layout the end edge lies on the left, so the child is placed from `end`
            // rightward and the width is positive. Otherwise it is placed leftward from `end` and
            // the width is negated, so adding the result to `end` always moves past the child.
            return if (isLayoutRtl) {
                layoutLeftAligned(child, end, topBound, bottomBound, gravity)
            } else {
                -layoutRightAligned(child, end, topBound, bottomBound, gravity)
            }
        }

        /**
         * Example: left 20 with a left margin of 5 and a width of 60 places the child at 25 to 85,
         * and the returned width is 5 + 60 + rightMargin, which the caller adds to reach the next
         * left edge.
         */
        @JvmStatic
        fun layoutLeftAligned(child: View?, left: Int, topBound: Int, bottomBound: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }
            val lp = child.layoutParams as MarginLayoutParams

            val width = child.measuredWidth
            val height = child.measuredHeight

            // The vertical position comes from the gravity within the given bounds, as worked out
            // in resolveVerticalPosition.
            val paddedTop = resolveVerticalPosition(lp, height, topBound, bottomBound, gravity)
            val paddedLeft = left + lp.leftMargin

            child.layout(paddedLeft, paddedTop, paddedLeft + width, paddedTop + height)

            return lp.leftMargin + width + lp.rightMargin
        }

        /**
         * Example: right 300 with a right margin of 10 and a width of 50 places the child at 240
         * to 290. The returned width is positive here, and a caller packing leftward subtracts it.
         */
        @JvmStatic
        fun layoutRightAligned(child: View?, right: Int, topBound: Int, bottomBound: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }

            val lp = child.layoutParams as MarginLayoutParams

            val width = child.measuredWidth
            val height = child.measuredHeight

            val paddedTop = resolveVerticalPosition(lp, height, topBound, bottomBound, gravity)
            val paddedRight = right - lp.rightMargin

            child.layout(paddedRight - width, paddedTop, paddedRight, paddedTop + height)

            return lp.leftMargin + width + lp.rightMargin
        }

        // Returns the used width, negative when the child was laid out against the right edge.
        fun layoutHorizontalLtr(child: View?, start: Int, topBound: Int, bottomBound: Int, gravity: Int, isLayoutRtl: Boolean): Int {
            // In RTL, start is the right edge, so the child is right-aligned there and the width
            // is negated. In LTR it is left-aligned and the width is positive. Either way, start +
            // result gives the next child's start.
            return if (isLayoutRtl) {
                -layoutRightAligned(child, start, topBound, bottomBound, gravity)
            } else {
                layoutLeftAligned(child, start, topBound, bottomBound, gravity)
            }
        }

        /**
         * Places the child just below the given top plus its top margin, with horizontal gravity
         * chosen between the bounds. The returned height lets a caller stacking downward advance
         * its top.
         */
        @JvmStatic
        fun layoutTopAligned(child: View?, top: Int, leftBound: Int, rightBound: Int, gravity: Int): Int {

            if (child == null || child.visibility == View.GONE) {
                return 0
            }
            val lp = child.layoutParams as MarginLayoutParams

            val width = child.measuredWidth
            val height = child.measuredHeight

            val paddedLeft = resolveHorizontalPosition(child, lp, width, leftBound, rightBound, gravity)
            val paddedTop = top + lp.topMargin

            child.layout(paddedLeft, paddedTop, paddedLeft + width, paddedTop + height)
            return lp.topMargin + height + lp.bottomMargin
        }

        /**
         * Companion counterpart of the protected method for code outside a subclass, likewise
         * passing zero used space.
         */
        fun measureChildSimple(view: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
            measureWithMargins(view, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
        }

        /**
         * Only the margins and the used space are taken from the parent spec; no padding is
         * subtracted here, so any padding has to come in through widthUsed and heightUsed.
         */
        fun measureWithMargins(view: View?,
                                       parentWidthMeasureSpec: Int,
                                       widthUsed: Int,
                                       parentHeightMeasureSpec: Int,
                                       heightUsed: Int) {
            if (view == null || view.visibility == View.GONE) {
                return
            }

            val lp = view.layoutParams as MarginLayoutParams
            // Example: for a parent EXACTLY 400 with margins 10 and 10, MATCH_PARENT becomes
            // EXACTLY 380, WRAP_CONTENT becomes AT_MOST 380, and a fixed 100 stays EXACTLY 100.
            val widthSpec = ViewGroup.getChildMeasureSpec(parentWidthMeasureSpec, lp.leftMargin + lp.rightMargin + widthUsed, lp.width)
            val heightSpec = ViewGroup.getChildMeasureSpec(parentHeightMeasureSpec, lp.topMargin + lp.bottomMargin + heightUsed, lp.height)

            view.measure(widthSpec, heightSpec)
        }

        // The callers' other names for the helpers above.
        val helper get() = this
        /**
         * Each alias forwards its arguments unchanged, so it keeps its target's handling of null
         * and GONE children.
         */
        fun getHeightWithMargins(child: View?) = getOuterHeight(child)
        fun getWidthWithMargins(child: View?) = getOuterWidth(child)
        fun heightWithMargins(child: View?) = getOuterHeight(child)
        fun widthWithMargins(child: View?) = getOuterWidth(child)
        fun getMeasuredHeightWithMargins(child: View?) = getOuterHeight(child)
        fun measureWidth(child: View?) = getOuterWidth(child)
        fun measureHeight(child: View?) = getOuterHeight(child)
        /**
         * Without the JvmName, the getter would compile to getOuterHeight(View) and clash with the
         * function of that name; Java callers use outerHeightOf and outerWidthOf instead.
         */
        @get:JvmName("outerHeightOf") val View.outerHeight: Int get() = getOuterHeight(this)
        @get:JvmName("outerWidthOf") val View.outerWidth: Int get() = getOuterWidth(this)
        fun layoutFromTop(child: View?, top: Int, leftBound: Int, rightBound: Int, gravity: Int) = layoutTopAligned(child, top, leftBound, rightBound, gravity)
        fun layoutTop(child: View?, top: Int, leftBound: Int, rightBound: Int, gravity: Int) = layoutTopAligned(child, top, leftBound, rightBound, gravity)
        fun layoutChild(child: View?, top: Int, leftBound: Int, rightBound: Int, gravity: Int) = layoutTopAligned(child, top, leftBound, rightBound, gravity)
        fun layoutFromBottom(child: View?, bottom: Int, leftBound: Int, rightBound: Int, gravity: Int) = layoutBottomAligned(child, bottom, leftBound, rightBound, gravity)
        fun layoutFromLeft(child: View?, left: Int, topBound: Int, bottomBound: Int, gravity: Int) = layoutLeftAligned(child, left, topBound, bottomBound, gravity)
        fun layoutLeft(child: View?, left: Int, topBound: Int, bottomBound: Int, gravity: Int) = layoutLeftAligned(child, left, topBound, bottomBound, gravity)
        fun layoutFromRight(child: View?, right: Int, topBound: Int, bottomBound: Int, gravity: Int) = layoutRightAligned(child, right, topBound, bottomBound, gravity)
        /**
         * Despite the name, these forward unchanged, so a null or GONE child is still skipped and
         * returns 0.
         */
        fun topAlignWithNoCollapse(child: View?, top: Int, leftBound: Int, rightBound: Int, gravity: Int) = layoutTopAligned(child, top, leftBound, rightBound, gravity)
        fun rightAlignWithNoCollapse(child: View?, right: Int, topBound: Int, bottomBound: Int, gravity: Int) = layoutRightAligned(child, right, topBound, bottomBound, gravity)
    }
}
