/*
 * Lays out one item row with an image at the start edge, a title line (text plus a trailing icon)
 * stacked above a personalize button in the middle, and a reorder handle and a remove button at
 * the end edge. onMeasure sizes the fixed-width children first and gives the title text whatever
 * width they leave. onLayout then places children inward from both edges, mirrored when the layout
 * direction is right-to-left. Children come from the inflated layout and are reached through the
 * view bindings, so the layout must provide every bound id.
 */
package flipboard.gui.board

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.util.getThemeData
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBindings
import app.R

class FavoritesReorderItemView(context: Context) : MarginViewGroup(context) {
    val itemImageView: ImageView by ViewBindings.bind(this, R.id.board_item_image)
    val titleTextView: TextView by ViewBindings.bind(this, R.id.board_item_title)
    val titleIconView: View by ViewBindings.bind(this, R.id.board_item_title_icon)
    val personalizeButton: View by ViewBindings.bind(this, R.id.board_item_personalize)
    val removeButton: ImageView by ViewBindings.bind(this, R.id.board_item_remove)
    val reorderHandleView: View by ViewBindings.bind(this, R.id.board_item_reorder_handle)

    init {
        View.inflate(context, R.layout.board_item, this)
        // The background comes from the theme's background attribute rather than a fixed color, so
        // the row follows the active theme.
        setBackgroundColor(getThemeData(context, R.attr.background))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The running start position begins at x=0 in left-to-right layouts and at the right edge
        // (width) in right-to-left ones; each layout helper call is told isRtl and its result is
        // added to this running position.
        var startMargin = if (isRtl) width else 0

        // Item Image
        startMargin += MarginViewGroup.layoutHorizontalLtr(itemImageView, startMargin, 0, height, Gravity.CENTER_VERTICAL, isRtl)
        // Text and Title Container - occupies remaining space after image and reorder/remove buttons
        // Titles and the personalize button below them are centered vertically as one block
        val titleTextHeight = MarginViewGroup.getOuterHeight(titleTextView)
        val titleIconHeight = MarginViewGroup.getOuterHeight(titleIconView)
        val titleHeight = Math.max(titleTextHeight, titleIconHeight)
        val personalizeButtonHeight = MarginViewGroup.getOuterHeight(personalizeButton)
        val totalContentHeight = titleHeight + personalizeButtonHeight
        // Centers the title line and the button as one block. For example, with height 100,
        // titleHeight 30 and a button 20 tall, the total is 50 and heightDiff is 50, so the
        // button's bottom is 100 - 25 = 75 and the block spans 25 to 75.
        val heightDiff = height - 0 - totalContentHeight
        val personalizeButtonBottom = height - heightDiff / 2
        MarginViewGroup.layoutHorizontalLtr(personalizeButton, startMargin, 0, personalizeButtonBottom, Gravity.BOTTOM, isRtl)

        // Layout text and icon in a line above the personalize button, each centered within the title height
        val titleBottom = personalizeButtonBottom - personalizeButtonHeight
        var titleStartMargin = startMargin
        // Whichever of text and icon is shorter is raised by half the difference so both are
        // centered in the title height; with text 20 and icon 30, the text's bottom is 55 - (30 -
        // 20) / 2 = 50 and the icon's is 55.
        titleStartMargin += MarginViewGroup.layoutHorizontalLtr(titleTextView, titleStartMargin, 0, titleBottom - (titleHeight - titleTextHeight) / 2, Gravity.BOTTOM, isRtl)
        MarginViewGroup.layoutHorizontalLtr(titleIconView, titleStartMargin, 0, titleBottom - (titleHeight - titleIconHeight) / 2, Gravity.BOTTOM, isRtl)
        // Restarts from the opposite edge for the end-side controls: the reorder handle is placed
        // outermost and the remove button next to it, further inward.
        startMargin = if (isRtl) 0 else width

        // Reorder Handle
        startMargin += MarginViewGroup.layoutHorizontalRtl(reorderHandleView, startMargin, 0, height, Gravity.CENTER_VERTICAL, isRtl)
        // Remove Button
        MarginViewGroup.layoutHorizontalRtl(removeButton, startMargin, 0, height, Gravity.CENTER_VERTICAL, isRtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's own size comes from the superclass; the children are measured afterwards so
        // their outer widths can be summed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val totalWidth = 0
        measureChildSimple(itemImageView, widthMeasureSpec, heightMeasureSpec)
        // Image, reorder, and remove are equal width fit to content
        var measuredWidth = totalWidth + MarginViewGroup.getOuterWidth(itemImageView)
        measureChildSimple(removeButton, widthMeasureSpec, heightMeasureSpec)
        measuredWidth += MarginViewGroup.getOuterWidth(removeButton)
        measureChildSimple(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        measuredWidth += MarginViewGroup.getOuterWidth(reorderHandleView)
        // Title and text view occupies all remaining space
        val remainingWidth = measuredWidth
        // The personalize button may use everything except the image, remove and reorder widths;
        // with those at 40, 30 and 30, it is measured with 100 pixels already used.
        measureChildWithMargins(personalizeButton, widthMeasureSpec, remainingWidth, heightMeasureSpec, 0)
        measureChildSimple(titleIconView, widthMeasureSpec, heightMeasureSpec)
        measuredWidth += MarginViewGroup.getOuterWidth(titleIconView)
        // The title text also gives up the icon's width, so with a 16-pixel icon it is measured
        // with 116 pixels used and the icon always fits beside it.
        measureChildWithMargins(titleTextView, widthMeasureSpec, measuredWidth, heightMeasureSpec, 0)
    }
}
