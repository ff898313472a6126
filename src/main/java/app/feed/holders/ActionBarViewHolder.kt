/*
 * Drives an item's action row of share, like, flip and overflow buttons plus an optional
 * timestamp. The constructor tints the icons and installs click and attach listeners. bind then
 * stores the FeedItem those listeners read and sets which views are visible. While the view is
 * attached, a commentary observer redraws the like icon, and setOverlayMode retints everything
 * when the overlay flag changes.
 */
package app.feed.holders

import android.content.res.ColorStateList
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.widget.ImageViewCompat
import app.feed.SectionActions
import app.feed.item.ContentItem
import app.R.attr as ColorRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.color as PaletteRes
import app.time.formatTimestamp
import app.util.ColorHelper
import app.util.getDrawable
import app.util.getThemeData
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/** Holds the share, like, flip and overflow buttons and the timestamp of an item */
class ActionBarViewHolder(
    private val itemView: View,
    actionHandler: SectionActions,
    private val showTimestamp: Boolean,
    private var isOverlay: Boolean
) {

    /**
     * Set only by bind, yet the click handlers and attach listener read it, so bind must run
     * before the view is attached or any button is tapped.
     */
    private lateinit var feedItem: FeedItem
    private val shareButton = itemView.findViewById<ImageView>(IdRes.nb)
    private val likeButton = itemView.findViewById<ImageView>(IdRes.lb)
    private val flipButton = itemView.findViewById<ImageView>(IdRes.kb)
    private val overflowButton = itemView.findViewById<ImageView>(IdRes.mb)
    private val timestampView = itemView.findViewById<TextView>(IdRes.ob)

    @ColorInt
    private val overlayColor = app.util.getColor(itemView.context, PaletteRes.S)

    /**
     * This block must stay below the view and color fields, because properties initialize in
     * declaration order and setOverlayMode reads them.
     */
    init {
        // callers may specify the overlay mode in the constructor, so make sure we pick up that up
        setOverlayMode(isOverlay, true)
        val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                updateLikeIcon(item.isLiked)
            }
        }
        // The same observer instance is added on attach and removed on detach, so it hears
        // commentary changes only while the row is on screen.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                feedItem.addObserver(commentaryObserver)
            }
            override fun onViewDetachedFromWindow(v: View) {
                feedItem.removeObserver(commentaryObserver)
            }
        })
        shareButton.setOnClickListener { actionHandler.handleShare(feedItem) }
        likeButton.setOnClickListener { v -> actionHandler.handleLike(feedItem, v) }
        flipButton.setOnClickListener { actionHandler.showItemMenu(feedItem, itemView) }
        overflowButton.setOnClickListener { v ->
            actionHandler.showOverflowMenu(feedItem, v, itemView, false, false, false)
        }
    }

    fun bind(item: FeedItem, dateCreated: Long? = null) {
        feedItem = item

        // Share and flip both depend on canShareUrl, so they appear or hide together.
        shareButton.visibility = if (feedItem.canShareUrl()) VISIBLE else GONE
        // The like button shows only for likeable items while the current user's readFlag is
        // false, and its icon is refreshed only in that case.
        if (feedItem.isLikeable && !FlipboardManager.instance.currentUser.readFlag) {
            likeButton.visibility = VISIBLE
            updateLikeIcon(feedItem.isLiked)
        } else {
            likeButton.visibility = GONE
        }
        flipButton.visibility = if (feedItem.canShareUrl()) VISIBLE else GONE

        timestampView.visibility = if (showTimestamp) VISIBLE else GONE
        if (showTimestamp) {
            // An explicit dateCreated wins over the item's own. A value of 0 or below yields null
            // text, e.g. dateCreated null with item.dateCreated 0 leaves the view empty.
            timestampView.text = (dateCreated ?: item.dateCreated)
                .takeIf { it > 0 }
                ?.formatTimestamp(itemView.context, useShortStrings = false)
        }
    }

    /**
     * By default this passes the ContentItem's dateCreated rather than the wrapped legacyItem's.
     */
    fun bindPackageItem(item: ContentItem<FeedItem>, dateCreated: Long? = item.dateCreated) =
        bind(item.legacyItem, dateCreated)

    fun bindPackage(packageItem: ContentPackageItem<out ContentItem<FeedItem>>) =
        bindPackageItem(packageItem.contentItem())

    /** Modify the action bar to render with appropriate coloring for different background colors */
    fun setOverlayMode(overlay: Boolean, force: Boolean = false) {
        if (force || this.isOverlay != overlay) {
            // This is assigned before the tints because iconColor reads isOverlay when it is
            // computed.
            this.isOverlay = overlay
            ImageViewCompat.setImageTintList(shareButton, ColorStateList.valueOf(iconColor))
            ImageViewCompat.setImageTintList(flipButton, ColorStateList.valueOf(iconColor))
            ImageViewCompat.setImageTintList(overflowButton, ColorStateList.valueOf(iconColor))
            timestampView.setTextColor(
                if (overlay) overlayColor else itemView.context.getThemeData(ColorRes.p))
            // During construction no item is bound yet, so the like icon waits for bind to draw
            // it.
            if (::feedItem.isInitialized) {
                updateLikeIcon(feedItem.isLiked)
            }
        }
    }

    @get:ColorInt
    private val iconColor: Int
        get() = if (isOverlay) overlayColor else itemView.context.getThemeData(ColorRes.c)

    private fun updateLikeIcon(liked: Boolean) {
        // The liked drawable is used as is. The unliked one is mutated before its color filter is
        // set, so the tint applies to this copy and not to the drawable state shared with other
        // users of that resource.
        val d = if (liked) {
            getDrawable(likeButton.context, DrawableRes.Z)
        } else {
            getDrawable(likeButton.context, DrawableRes.Y)!!.mutate().apply {
                colorFilter = ColorHelper.getColorFilter(iconColor)
            }
        }
        likeButton.setImageDrawable(d)
    }
}
