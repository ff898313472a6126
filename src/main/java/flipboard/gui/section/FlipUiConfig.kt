/*
 * Describes how the flip UI for a feed item is shown: the view it anchors to, optional preview and
 * backdrop views, a highlight color resource, and which of like, flip and share to offer.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem
import app.R.color as ColorRes

sealed class FlipUiConfig(
    val anchorView: View,
    val flipUiPreviewView: View?,
    val flipUiBackdropView: View?,
    val itemHighlightColorResId: Int,
    val showLike: Boolean,
    val showFlip: Boolean,
    val showShare: Boolean
) {
    /**
     * When only the item and anchor are given, the preview and backdrop are null, the highlight
     * uses item_highlight_color, and like, flip and share all stay hidden.
     */
    class ItemFlipUiConfig(
        val item: FeedItem,
        anchorView: View,
        flipUiPreviewView: View? = null,
        flipUiBackdropView: View? = null,
        itemHighlightColorResId: Int = ColorRes.item_highlight_color,
        showLike: Boolean = false,
        showFlip: Boolean = false,
        showShare: Boolean = false
    ) : FlipUiConfig(
        anchorView, flipUiPreviewView, flipUiBackdropView, itemHighlightColorResId,
        showLike, showFlip, showShare
    )
}
