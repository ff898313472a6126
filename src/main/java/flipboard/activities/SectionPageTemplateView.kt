/*
 * Draws a preview of a section page template. A gray background is filled first, then each area is
 * drawn as an inset colored rectangle numbered from 1, or light gray when the template is
 * unavailable. Area fractions are scaled to the view size at draw time, and onMeasure sets the
 * height from the screen's aspect ratio for the chosen orientation.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import app.util.DimensionUtils
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import kotlin.math.max
import kotlin.math.min

@SuppressLint("ViewConstructor")
internal class SectionPageTemplateView(context: Context, private val template: SectionPageTemplate, private val portrait: Boolean, private val isAvailable: Boolean) : View(context) {

    private var paint: Paint

    init {
        val paint = Paint()
        val density = resources.displayMetrics.density
        // The 32 is scaled by screen density so the labels keep the same physical size on every
        // device.
        paint.textSize = 32 * density
        paint.typeface = FlipboardManager.instance.boldTypeface
        DimensionUtils.setupPaint(context, paint)
        this.paint = paint
    }

    fun colorForPosition(position: Int): Int {
        // Position 4: 4/3=1, 1*60=60, 60%128=60, +128=188, and 4%3=1 gives green 188. Position 9:
        // 3*60=180, 180%128=52, +128=180, red. The channel stays in 128..255.
        val r1 = position / 3 * 60 % 128 + 128
        return when (position % 3) {
            0 -> Color.rgb(r1, 0, 0)
            1 -> Color.rgb(0, r1, 0)
            else -> Color.rgb(0, 0, r1)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height

        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        var i = 0
        val areas = template.getAreas(portrait)
        for (area in areas) {
            // Areas are fractions of the view; for example, x 0.5 on a 400 px width puts left at
            // 200.
            val left = area.getX(portrait) * width
            val top = area.getY(portrait) * height
            val right = left + area.getWidth(portrait) * width
            val bottom = top + area.getHeight(portrait) * height

            paint.color = if (isAvailable) colorForPosition(i) else Color.LTGRAY
            // The 2 px inset on each side leaves gray gaps between neighboring areas.
            canvas.drawRect(left + 2, top + 2, right - 2, bottom - 2, paint)

            paint.color = Color.WHITE
            val text = (i + 1).toString()
            // measureText centers the label horizontally, and adding half the text size lowers the
            // baseline so the digits sit near the vertical center.
            canvas.drawText(text, left + (right - left) / 2 - paint.measureText(text) / 2, top + (bottom - top) / 2 + paint.textSize / 2, paint)
            i++
        }

        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val dim1 = DimensionUtils.screenWidth()
        val dim2 = DimensionUtils.screenHeight()
        // The ratio is long side over short side, e.g. 1920x1080 gives 1.777. At a 540 px width,
        // portrait is 959 px tall and landscape 303 px.
        val approxRatio = max(dim1, dim2).toFloat() / min(dim1, dim2)
        if (portrait) {
            setMeasuredDimension(desiredWidth,
                    (desiredWidth * approxRatio).toInt())
        } else {
            setMeasuredDimension(desiredWidth,
                    (desiredWidth / approxRatio).toInt())
        }
    }
}
