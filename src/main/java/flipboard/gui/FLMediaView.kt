/*
 * Creates its ImageView lazily on first use as the bottom child, and every image setter goes
 * through it. setSize feeds onMeasure, which turns a height that isn't exact into the width times
 * the image's aspect ratio. dispatchDraw paints a bar along the bottom edge while the download
 * progress is strictly between 0 and 1. clear undoes a load, a pending tap-to-load and the
 * progress; reset also forgets the size, so the view measures as a plain frame again.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.squareup.picasso.Picasso
import kj.ImageLoader

/**
 * Frame that holds the image view the image loader draws into. It keeps the size of the image it
 * shows so a wrap_content height follows the image's aspect ratio, shows the download progress as
 * a thin bar, and can hold back a network load until it is tapped.
 */
open class FLMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** Loads for this view go before others (read by the image loader). */
    var isPriority = false

    private var imageView: ImageView? = null
    private var imageWidth = 0
    private var imageHeight = 0
    /**
     * 1 means complete, and the bar is drawn only for values strictly between 0 and 1.
     */
    private var downloadProgress = 1f
    private val progressPaint = Paint().apply { color = 0x80FFFFFF.toInt() }
    private var scaleTypeValue: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP

    init {
        setWillNotDraw(false)
    }

    fun getOrCreateImageView(): ImageView {
        return imageView ?: ImageView(context).also {
            // Applies a scale type that was set before the image view existed.
            it.scaleType = scaleTypeValue
            addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            imageView = it
        }
    }

    var scaleType: ImageView.ScaleType
        get() = scaleTypeValue
        set(value) {
            scaleTypeValue = value
            imageView?.scaleType = value
        }

    /** The size of the image shown; a wrap_content height follows its aspect ratio. */
    fun setSize(width: Int, height: Int) {
        // Only a real change in size asks for a new layout pass.
        if (width != imageWidth || height != imageHeight) {
            imageWidth = width
            imageHeight = height
            requestLayout()
        }
    }

    fun setDimensions(width: Int, height: Int) = setSize(width, height)

    fun setDownloadProgress(progress: Float) {
        downloadProgress = progress
        invalidate()
    }

    /** The image is not cached: it is loaded only when the view is tapped. */
    fun setOnDemandImageUrl(request: ImageLoader.ImageRequest) {
        // The listener removes itself before loading, so a second tap can't start another load.
        setOnClickListener {
            setOnClickListener(null)
            isClickable = false
            request.into(this)
        }
    }

    fun setDrawable(drawable: Drawable?) {
        getOrCreateImageView().setImageDrawable(drawable)
    }

    fun setBitmap(bitmap: Bitmap?) {
        getOrCreateImageView().setImageBitmap(bitmap)
    }

    fun setBitmap(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    fun setImageResource(resId: Int) = setBitmap(resId)

    fun getDrawable(): Drawable? = imageView?.drawable

    /** On an active page an animated image (a GIF) plays; on an inactive one it stops. */
    fun setActive(active: Boolean) {
        // Does nothing when there is no image view yet or its drawable isn't animatable.
        val animatable = imageView?.drawable as? Animatable ?: return
        if (active) animatable.start() else animatable.stop()
    }

    /** Stops a pending load into this view. */
    fun cancelRequest() {
        // Cancels the pending Picasso request for the inner ImageView, if there is one. With no
        // image view yet, there is nothing to cancel.
        imageView?.let { Picasso.get().cancelRequest(it) }
    }

    /** Stops a pending load and empties the view. */
    fun clear() {
        cancelRequest()
        imageView?.setImageDrawable(null)
        setOnClickListener(null)
        isClickable = false
        // Setting progress back to complete hides the bar.
        downloadProgress = 1f
    }

    fun reset() {
        clear()
        imageWidth = 0
        imageHeight = 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only a width that is EXACTLY or AT_MOST can drive the height, and only when the height
        // isn't exact. For example, width 1080 for a 1200x800 image gives 720; under AT_MOST 600
        // the height is capped at 600.
        if (imageWidth > 0 && imageHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
            && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            var height = width * imageHeight / imageWidth
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
            // Passing the height as EXACTLY makes the children fill the computed box.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (downloadProgress > 0f && downloadProgress < 1f) {
            // 4 dp converted to pixels, for example 12 px at density 3.
            val barHeight = 4 * resources.displayMetrics.density
            // The bar's width grows with progress: 0.5 on a 1080 px view fills 540 px.
            canvas.drawRect(0f, height - barHeight, width * downloadProgress, height.toFloat(), progressPaint)
        }
    }
}
