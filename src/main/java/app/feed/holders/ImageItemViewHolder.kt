/*
 * Shows an image package item as a card. Factory.create picks the regular or full-page layout from
 * the view type and passes the full-page flag on to the helpers. Each bind stores the ImageItem,
 * hands it to the action bar and attribution helpers, starts a new image load, and fills title and
 * subtitle, hiding either when it has no text.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kj.ImageLoader
import app.feed.SectionActions
import app.util.nullIfBlank
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import app.R.id as IdRes
import app.R.layout as LayoutRes

class ImageViewHolder private constructor(section: Section, itemView: View, isFullPage: Boolean, private val actionHandler: SectionActions) : PackageViewHolder(itemView) {
    private val imageView = itemView.findViewById<FLMediaView>(IdRes.package_item_image_image)
    private val titleView = itemView.findViewById<TextView>(IdRes.package_item_image_title)
    private val subtitleView = itemView.findViewById<TextView>(IdRes.package_item_image_subtitle)
    private val imageItemHelper = ActionBarViewHolder(itemView, actionHandler, true, isFullPage)
    private val secondaryHelper = AttributionBar(section, itemView, actionHandler, isFullPage)
    /**
     * Set by bind and read by the click listeners at click time, so the listeners act on the most
     * recently bound item.
     */
    private lateinit var imageItem: ImageItem

    init {
        itemView.setOnClickListener { actionHandler.openArticle(imageItem.item, it, "layout") }
        subtitleView.setOnClickListener { imageItem.sectionLink?.let { actionHandler.openSubsection(it) } }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException if any other item type is routed to this holder.
        imageItem = packageItem as ImageItem
        imageItemHelper.bindPackage(imageItem)

        val attribItem = imageItem.item.legacyItem
        secondaryHelper.bind(attribItem, imageItem.isInGroup)

        // The recycled view is cleared before the new image request is started.
        imageView.clear()
        ImageLoader.newRequestBuilder(itemView.context).fromValidImage(imageItem.image).into(imageView)
        titleView.setTextOrHide(imageItem.title)
        // A blank description falls back to the item's secondary text
        val subtitle = (imageItem.description?.nullIfBlank() ?: imageItem.fallbackText)
        subtitleView.setTextOrHide(subtitle)
    }

    companion object Factory {
        fun create(section: Section, viewType: FeedAdapter.ViewTypes.ViewType, parent: ViewGroup, actionHandler: SectionActions): ImageViewHolder {
            // Only the two image view types have layouts; any other view type throws
            // IllegalArgumentException.
            val layout = when (viewType) {
                FeedAdapter.ViewTypes.ViewType.ITEM_IMAGE -> LayoutRes.item_image
                FeedAdapter.ViewTypes.ViewType.ITEM_IMAGE_FULL_PAGE -> LayoutRes.item_image_full_page
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${ImageViewHolder::class.java.simpleName}!")
            }
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            // The full-page flag comes from the view type rather than from the item, so it stays
            // fixed for the life of this holder.
            return ImageViewHolder(section, view, viewType == FeedAdapter.ViewTypes.ViewType.ITEM_IMAGE_FULL_PAGE, actionHandler)
        }
    }
}
