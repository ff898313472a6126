/*
 * An image view that paints a filled circle with a white outline behind its icon. setAttribution
 * chooses both the icon and the fill color from an AttributionType value. The circle is drawn
 * before super.onDraw, so the image is painted on top of it.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.R.color as ColorRes
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.util.getColor

class AttributionBadgeView(ctx: Context, attrs: AttributeSet) : AppCompatImageView(ctx, attrs) {

    private val fillPaint: Paint
    private val strokePaint: Paint

    init {
        // The fill color stays at Paint's default black until setAttribution assigns one.
        fillPaint = Paint()
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true
        strokePaint = Paint()
        strokePaint.color = Color.WHITE
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = resources.getDimensionPixelSize(DimenRes.attribution_badge_stroke_width).toFloat()
        strokePaint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        val centerX: Float = width / 2f
        val centerY: Float = height / 2f
        // The stroke is centered on the circle edge, so subtracting its full width keeps the
        // outline inside the smaller side. For example, a 40x48 view with a 4px stroke gives
        // radius 18, and the outer edge lands at 20.
        val radius: Float = (Math.min(width, height) - strokePaint.strokeWidth) / 2f
        canvas.drawCircle(centerX, centerY, radius, fillPaint)
        canvas.drawCircle(centerX, centerY, radius, strokePaint)

        super.onDraw(canvas)
    }

    fun setAttribution(attributionType: AttributionType) {
        setImageResource(attributionType.iconResId)
        fillPaint.color = getColor(context, attributionType.colorResId)
    }

    /**
     * Each constant pairs an icon with a background color; only TWEET uses a different color from
     * the others.
     */
    enum class AttributionType(
        val iconResId: Int,
        val colorResId: Int
    ) {
        ADD(DrawableRes.ic_attribution_add, ColorRes.attribution_badge_background),
        COMMENT(DrawableRes.ic_attribution_comment, ColorRes.attribution_badge_background),
        LIKE(DrawableRes.ic_attribution_like, ColorRes.attribution_badge_background),
        TWEET(DrawableRes.ic_attribution_tweet, ColorRes.attribution_badge_twitter)
    }
}
