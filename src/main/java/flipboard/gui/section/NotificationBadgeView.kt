/*
 * Draws a round badge: a filled circle in the badge color with a white anti-aliased outline,
 * centered in the view and sized to its shorter side. Both paints are built once at construction,
 * so onDraw only works out the geometry.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.util.getColorCompat
import kotlin.math.min
import app.R.color as ColorRes
import app.R.dimen as DimenRes

class NotificationBadgeView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val fillPaint = Paint().apply {
        color = context.getColorCompat(ColorRes.notificationBadge)
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    
    private val strokePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(DimenRes.notificationBadgeStroke).toFloat()
        isAntiAlias = true
    }
    
    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        val centerY = height / 2f
        val outerRadius = min(width, height) / 2f
        // The stroke is centered on the circle's path, so the radius shrinks by half the stroke
        // width to keep the outline inside the view; a 40x30 view with a 4px stroke gives outer 15
        // and inner 13, so the stroke spans 11 to 15.
        val innerRadius = outerRadius - strokePaint.strokeWidth/2
        
        // Fill is drawn before the stroke so the white outline stays on top.
        canvas.drawCircle(centerX, centerY, innerRadius, fillPaint)
        canvas.drawCircle(centerX, centerY, innerRadius, strokePaint)
        
        super.onDraw(canvas)
    }
}
