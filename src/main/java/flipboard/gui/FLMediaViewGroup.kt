/*
 * Lays out up to four FLMediaView children in fixed cells and loads one image into each.
 * setMediaItems or setImages first trims the list to MAX_MEDIA, then setChildCount adds or removes
 * children to match and rewires their listeners, and only then are images loaded into children by
 * index. The cell pattern depends only on childCount: onMeasure and onLayout both ask cellOf for
 * each child's rectangle, so a child is measured at exactly the size it is later laid out in.
 * imageAspectRatio, set only by setImages when a single image is shown, lets onMeasure derive the
 * height from the width, and dispatchDraw paints the optional foreground after the children so it
 * lies on top.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.flipboard.data.models.ValidImage
import flipboard.model.Image
import kj.ImageLoader

/**
 * Shows up to [MAX_MEDIA] images of an item: one fills the view, two sit side by side, three put
 * one large image left of two stacked ones, four make a grid. An optional foreground is drawn over
 * all of them.
 */
class FLMediaViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /**
     * The when in setMediaItems has one branch per subclass, so each new kind of item needs its
     * own branch there to be loaded.
     */
    sealed class MediaItem {
        class Image(val image: ValidImage) : MediaItem()
    }

    /**
     * Null means no foreground. setMediaViewGroupForeground keeps willNotDraw in step with this
     * value.
     */
    private var mediaForeground: Drawable? = null
    /** A single image's width over its height (0 when unknown or several): a height left open keeps it. */
    private var imageAspectRatio = 0f

    fun setMediaViewGroupForeground(drawable: Drawable?) {
        mediaForeground = drawable
        // Drawing is turned off while there is no foreground and back on once one is set.
        // invalidate then asks for a redraw, so the change shows at once.
        setWillNotDraw(drawable == null)
        invalidate()
    }

    /** The foreground drawn over the media, as a property (Kotlin callers assign it). */
    var mediaViewGroupForeground: Drawable?
        get() = mediaForeground
        /**
         * The setter gets its own JVM name because the setMediaViewGroupForeground it would
         * otherwise generate clashes with the function of that name above.
         */
        @JvmName("assignMediaViewGroupForeground") set(value) = setMediaViewGroupForeground(value)

    /**
     * Unlike setImages, this always resets the ratio to 0, even for a single item. The height then
     * comes from the measure spec alone, or equals the width when the height is unbounded.
     */
    fun setMediaItems(items: List<MediaItem>, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?) {
        // take(MAX_MEDIA) drops everything after the fourth item. An empty list leaves the group
        // with no children.
        val shown = items.take(MAX_MEDIA)
        // The child count must be settled before loading, because each image goes into
        // getChildAt(i) by its index.
        setChildCount(shown.size, onClickListener, onLongClickListener)
        imageAspectRatio = 0f
        shown.forEachIndexed { i, item ->
            when (item) {
                is MediaItem.Image -> ImageLoader.newRequestBuilder(context).fromValidImage(item.image).into(getChildAt(i) as FLMediaView)
            }
        }
    }

    fun setImages(images: List<Image>, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?) {
        val shown = images.take(MAX_MEDIA)
        setChildCount(shown.size, onClickListener, onLongClickListener)
        // singleOrNull gives null for zero or several images, so a ratio is kept only when exactly
        // one image is shown.
        imageAspectRatio = shown.singleOrNull()?.aspectRatio() ?: 0f
        shown.forEachIndexed { i, image ->
            ImageLoader.newRequestBuilder(context).fromImage(image).into(getChildAt(i) as FLMediaView)
        }
    }

    /**
     * Existing children are reused: extra ones are removed from the end and missing ones are
     * appended. The listeners are then applied to every child, old and new, so a previous call's
     * listeners are always replaced.
     */
    private fun setChildCount(count: Int, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?) {
        while (childCount > count) removeViewAt(childCount - 1)
        while (childCount < count) addView(FLMediaView(context))
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.setOnClickListener(onClickListener)
            child.setOnLongClickListener(onLongClickListener)
            // setOnClickListener(null) does not clear clickability on its own, so both flags are
            // set here from whether a listener was given.
            child.isClickable = onClickListener != null
            child.isLongClickable = onLongClickListener != null
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is always the spec's size, whatever its mode.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val size = MeasureSpec.getSize(heightMeasureSpec)
        // fitted is the height that keeps a single image's ratio, truncated to an int. For
        // example, width 300 at ratio 1.5 gives 200.
        val fitted = if (imageAspectRatio > 0) (width / imageAspectRatio).toInt() else null
        // EXACTLY always wins. AT_MOST caps the fitted height at the limit (a fitted 200 with a
        // 150 limit gives 150), or fills the limit when there is no ratio. UNSPECIFIED uses the
        // fitted height, or else makes the view square.
        val height = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> size
            MeasureSpec.AT_MOST -> fitted?.coerceAtMost(size) ?: size
            else -> fitted ?: width
        }
        for (i in 0 until childCount) {
            val cell = cellOf(i, width, height)
            // Each child is measured exactly to its cell, so children never pick their own size.
            getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(cell[2] - cell[0], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cell[3] - cell[1], MeasureSpec.EXACTLY)
            )
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            // Cells are computed from this view's own size, r - l by b - t, and are relative to
            // its top-left corner.
            val cell = cellOf(i, r - l, b - t)
            getChildAt(i).layout(cell[0], cell[1], cell[2], cell[3])
        }
    }

    /** Left, top, right and bottom of child [i] in a view of [width] x [height]. */
    private fun cellOf(i: Int, width: Int, height: Int): IntArray {
        // The halves round down, and the second cell starts at the half, so odd sizes give the
        // extra pixel to the right or bottom cells. For example, width 301 gives 0..150 and
        // 150..301.
        val halfW = width / 2
        val halfH = height / 2
        // The else branch is the four-cell grid: even indices go left and odd go right, while
        // indices 0 and 1 sit on top. With no children, neither caller's loop runs, so this is
        // never reached.
        return when (childCount) {
            1 -> intArrayOf(0, 0, width, height)
            2 -> if (i == 0) intArrayOf(0, 0, halfW, height) else intArrayOf(halfW, 0, width, height)
            3 -> when (i) {
                0 -> intArrayOf(0, 0, halfW, height)
                1 -> intArrayOf(halfW, 0, width, halfH)
                else -> intArrayOf(halfW, halfH, width, height)
            }
            else -> intArrayOf(if (i % 2 == 0) 0 else halfW, if (i < 2) 0 else halfH, if (i % 2 == 0) halfW else width, if (i < 2) halfH else height)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The foreground is drawn after super so it covers the children. Its bounds are reset to
        // the full view on every draw, so it follows size changes.
        super.dispatchDraw(canvas)
        mediaForeground?.let {
            it.setBounds(0, 0, width, height)
            it.draw(canvas)
        }
    }

    companion object {
        /**
         * This is the cap both setters apply, and the largest child count cellOf has a layout for.
         */
        const val MAX_MEDIA = 4
    }
}
