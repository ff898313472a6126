/*
 * Draws a filled triangle of a set width and height that points up, down, left, right, or toward
 * start or end, with its tip centered or pushed to one side. updatePath always builds the path
 * pointing up or right; down and left are produced by rotating the canvas 180° around the view's
 * center in onDraw. Relative directions and alignments are resolved against the layout direction,
 * and onDraw rebuilds the path when that direction has changed since the last build. onMeasure
 * reports the triangle plus padding. setSize and setPointDirection rebuild the path, while
 * setFillColor only changes the paint.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.R.styleable as StyleableRes

class TriangleView : View {
    private val fillPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
    }
    private val trianglePath: Path = Path()
    private var triangleWidth: Int = 0
    private var triangleHeight: Int = 0
    private var pointDirection: Direction = Direction.UP
    /**
     * Overwritten by updatePath in both constructors, so the initial value is never used for
     * drawing.
     */
    private var flipped: Boolean = true
    private var alignment: Alignment = Alignment.CENTER
    /**
     * Layout direction seen by the last updatePath; onDraw compares it with the current one.
     */
    private var lastLayoutDirection = -1


    constructor(context: Context) : super(context) {
        updatePath()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
        updatePath()
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val attributes = context.obtainStyledAttributes(attrs, StyleableRes.H0, 0, 0)
        fillPaint.color = attributes.getColor(StyleableRes.H0_I0, fillPaint.color)
        triangleWidth = attributes.getDimensionPixelSize(StyleableRes.H0_L0, triangleWidth)
        triangleHeight = attributes.getDimensionPixelSize(StyleableRes.H0_M0, triangleHeight)
        // The XML integer is used as an ordinal, so the XML enum values must follow declaration
        // order. A missing value (-1) or an out-of-range one falls back to UP; alignment below
        // falls back to CENTER.
        pointDirection = Direction.values().getOrNull(attributes.getInt(StyleableRes.H0_K0, -1)) ?: Direction.UP
        alignment = Alignment.values().getOrNull(attributes.getInt(StyleableRes.H0_J0, -1)) ?: Alignment.CENTER
        attributes.recycle()
    }

    private fun updatePath() {
        // In the constructors the view is not attached yet, so the direction recorded here may
        // differ from the one at draw time, which onDraw checks.
        lastLayoutDirection = layoutDirection
        val isRTL = lastLayoutDirection == LAYOUT_DIRECTION_RTL
        val actualPointDirection = pointDirection.toAbsoluteDirection(isRTL)
        val actualAlignment = alignment.toAbsoluteAlignment(isRTL)
        var horVal = triangleWidth.toFloat()
        val vertVal = triangleHeight.toFloat()
        trianglePath.reset()
        // Down and left reuse the up and right shapes and are turned by the 180° rotation in
        // onDraw.
        flipped = actualPointDirection === Direction.DOWN || actualPointDirection === Direction.LEFT

        when (actualPointDirection) {
            Direction.UP, Direction.DOWN -> {
                // Base along y = height. For example, a 20×10 triangle pointing up and centered
                // has its base from (0,10) to (20,10) and its tip at (10,0).
                trianglePath.moveTo(0f, vertVal)
                trianglePath.lineTo(horVal, vertVal)
                horVal = when (actualAlignment) {
                    // For a flipped triangle the tip goes on the opposite side, because the
                    // rotation mirrors it back. LEFT with DOWN puts the tip at x = width, which
                    // ends up on the left after rotating.
                    Alignment.LEFT -> if (flipped) horVal else 0f
                    Alignment.RIGHT -> if (flipped) 0f else horVal
                    else -> horVal / 2
                }
                trianglePath.lineTo(horVal, 0f)
            }
            else -> {
                // Base along x = 0 from y = 0 to y = width, with the tip at x = height. Here
                // horVal serves as the y coordinate of the tip.
                trianglePath.moveTo(0f, 0f)
                trianglePath.lineTo(0f, horVal)
                // Only TOP and BOTTOM move the tip in this branch, and LEFT and RIGHT center it;
                // in the vertical branch TOP and BOTTOM likewise fall back to center.
                horVal = when (actualAlignment) {
                    Alignment.TOP -> if (flipped) horVal else 0f
                    Alignment.BOTTOM -> if (flipped) 0f else horVal
                    else -> horVal / 2
                }
                trianglePath.lineTo(vertVal, horVal)
            }
        }
        trianglePath.close()
        val xOffset =
            if (flipped) paddingRight.toFloat() else paddingLeft.toFloat()
        val yOffset =
            if (flipped) paddingBottom.toFloat() else paddingTop.toFloat()
        trianglePath.offset(xOffset, yOffset)
    }

    fun setFillColor(color: Int) {
        fillPaint.color = color
    }

    fun setSize(width: Int, height: Int) {
        // The path is rebuilt only when a dimension actually changes.
        if (triangleWidth != width || triangleHeight != height) {
            triangleWidth = width
            triangleHeight = height
            updatePath()
        }
    }

    // Rebuilds the path when relative directions are used and the layout direction changed since the last build.
    override fun onDraw(canvas: Canvas) {
        if ((pointDirection.isRelative || alignment.isRelative) && lastLayoutDirection != layoutDirection) {
            updatePath()
        }
        val parentWidth = measuredWidth
        val parentHeight = measuredHeight
        if (flipped) {
            canvas.save()
            // Rotates around the measured center, which onMeasure sets to the triangle plus
            // padding.
            canvas.rotate(180f, parentWidth / 2f, parentHeight / 2f)
        }
        canvas.drawPath(trianglePath, fillPaint)
        if (flipped) {
            canvas.restore()
        }
    }

    /**
     * For horizontal directions the width and height of the triangle are swapped.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val horizontalPadding = paddingLeft + paddingRight
        val verticalPadding = paddingTop + paddingBottom
        when (pointDirection) {
            // The measure specs are ignored and the exact size is always reported. START and END
            // count as horizontal here, because the unresolved direction is used.
            Direction.UP, Direction.DOWN -> setMeasuredDimension(triangleWidth + horizontalPadding, triangleHeight + verticalPadding)
            else -> setMeasuredDimension(triangleHeight + horizontalPadding, triangleWidth + verticalPadding)
        }
    }

    fun setPointDirection(direction: Direction) {
        // The path is rebuilt only on a real change; onMeasure also reads this direction.
        if (pointDirection != direction) {
            pointDirection = direction
            updatePath()
        }
    }

    /**
     * Only START and END are relative, and only they make onDraw watch for layout-direction
     * changes.
     */
    enum class Direction(val isRelative: Boolean = false) {
        UP, DOWN, LEFT, RIGHT, START(true), END(true);

        /**
         * For example, START resolves to RIGHT in RTL and to LEFT otherwise; absolute directions
         * pass through unchanged.
         */
        fun toAbsoluteDirection(isRTL: Boolean): Direction {
            return when (this) {
                START -> if (isRTL) RIGHT else LEFT
                END -> if (isRTL) LEFT else RIGHT
                else -> this
            }
        }
    }

    private enum class Alignment(val isRelative: Boolean = false) {
        CENTER, TOP, BOTTOM, LEFT, RIGHT, START(true), END(true);

        /**
         * Uses the same START and END mapping as Direction, so a START alignment becomes LEFT in
         * LTR and RIGHT in RTL.
         */
        fun toAbsoluteAlignment(isRTL: Boolean): Alignment = when (this) {
            START -> if (isRTL) RIGHT else LEFT
            END -> if (isRTL) LEFT else RIGHT
            else -> this
        }
    }
}
