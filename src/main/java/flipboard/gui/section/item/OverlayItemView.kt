/*
 * Each bind rebuilds one child per overlay, a media view when the overlay has an image and a text
 * view otherwise, and keeps each child paired with its overlay. Measuring sizes a child from its
 * frame's width and height fractions. Layout places it from the x and y fractions, shifted left by
 * the page index and pushed down by topOffset. setSize, setIndex and setPosition only store values
 * and request a layout, so they may come in any order relative to bind.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.drawable.Animatable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.section.CarouselActivatable
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.Section
import kj.ImageLoader

/**
 * Shows an item's overlay customizations (texts and images) over a storyboard page or a video ad.
 * Each overlay's frame is [x, y, width, height] in fractions of the overlay area; x counts in page
 * widths, so the overlays of a multi-page item spread over its pages and page [setIndex] shows the
 * ones that fall on it. [setSize] places the area below the carousel header.
 */
class OverlayItemView(context: Context) : FrameLayout(context), SectionItemView, CarouselActivatable {
    /**
     * lateinit, so getItem throws if it is called before the first bind.
     */
    private lateinit var feedItem: FeedItem
    private var topOffset = 0
    /**
     * -1 means no explicit height; the area is then the view's height minus topOffset.
     */
    private var areaHeight = -1
    private var index = 0
    private val overlays = mutableListOf<Pair<OverlayCustomizations, View>>()

    fun setSize(top: Int, height: Int) {
        topOffset = top
        areaHeight = height
        requestLayout()
    }

    fun setIndex(index: Int) {
        this.index = index
        requestLayout()
    }

    override fun bind(section: Section?, parentSection: Section?, item: FeedItem) {
        feedItem = item
        // Both the children and the pairs are cleared together, so measure and layout never see
        // overlays from an earlier item.
        removeAllViews()
        overlays.clear()
        item.overlayCustomizations?.forEach { overlay ->
            val image = overlay.image
            val view: View = if (image != null) {
                FLMediaView(context).also { ImageLoader.newRequestBuilder(context).fromImage(image).into(it) }
            } else {
                TextView(context).apply { text = overlay.text }
            }
            addView(view)
            overlays.add(overlay to view)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        // Example: a 1000px tall view with topOffset 200 and no setSize gets an 800px area, so an
        // overlay with height fraction 0.25 is measured exactly 200px.
        val area = if (areaHeight >= 0) areaHeight else height - topOffset
        for ((overlay, view) in overlays) {
            val frame = overlay.frame
            // A frame with fewer than three entries, or a null frame, leaves the width AT_MOST the
            // full width so the child sizes itself; the height works the same way with the fourth
            // entry and the area.
            val w = frame?.getOrNull(2)?.let { (it * width).toInt() }
            val h = frame?.getOrNull(3)?.let { (it * area).toInt() }
            view.measure(
                if (w != null) MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY) else MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                if (h != null) MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY) else MeasureSpec.makeMeasureSpec(area, MeasureSpec.AT_MOST))
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val area = if (areaHeight >= 0) areaHeight else bottom - top - topOffset
        for ((overlay, view) in overlays) {
            val frame = overlay.frame
            // Example: width 1080, frame x 1.5 and index 1 give x = 540, the middle of the second
            // page; at index 0 the same overlay lands at 1620, beyond the right edge.
            val x = (((frame?.getOrNull(0) ?: 0f) - index) * width).toInt()
            // Missing x or y fractions count as 0, which puts the overlay at the page's left edge
            // or the top of the area.
            val y = topOffset + ((frame?.getOrNull(1) ?: 0f) * area).toInt()
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }
    }

    /** Animated images (GIFs) among the overlays play only while the page is active. */
    override fun setCarouselPageActive(active: Boolean) {
        for ((_, view) in overlays) {
            val drawable = (view as? FLMediaView)?.getDrawable() as? Animatable ?: continue
            if (active) drawable.start() else drawable.stop()
        }
    }

    override fun setPosition(topOffset: Int): Boolean {
        this.topOffset = topOffset
        requestLayout()
        // Always returns true: the offset is stored and used for the next layout.
        return true
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun isSticky(): Boolean = false
}
