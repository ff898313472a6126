/*
 * Binds a status package item. This covers its text with linkified section links and an optional
 * number label, plus an optional embedded content card with a title, publisher line and images.
 * create picks one of three layouts and tells the constructor whether the embedded item is a
 * section, which removes the overflow helper. Tapping the card opens the status itself, while
 * tapping the embedded container opens the embedded item. Both handlers use the item stored by the
 * latest bind.
 */
package app.feed.holders

import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kj.ImageLoader
import app.feed.SectionActions
import app.feed.holders.FeedAdapter.ViewTypes.ViewType
import app.feed.linkifyText
import app.util.getColor
import app.util.setTextOrHide
import com.flipboard.data.models.ValidSectionLink
import app.feed.item.YoutubeItem
import flipboard.gui.FLMediaView
import flipboard.service.Section
import app.R.color as ColorRes2
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

internal class StatusViewHolder private constructor(section: Section, itemView: View, private val actionHandler: SectionActions, embeddedItemIsSection: Boolean) : ItemViewHolder(itemView) {

    private val textContainer: View = itemView.findViewById(IdRes.package_item_status_text_container)
    private val statusNumber: TextView = itemView.findViewById(IdRes.package_item_status_number)
    private val statusText: TextView = itemView.findViewById(IdRes.package_item_status_text)

    private val embeddedContainer: View = itemView.findViewById(IdRes.package_item_status_embedded_container)
    private val embeddedTitle: TextView = itemView.findViewById(IdRes.package_item_status_embedded_title)
    private val embeddedMediaView: FLMediaView? = itemView.findViewById(IdRes.package_item_status_embedded_media)
    private val embeddedPublisherName: TextView = itemView.findViewById(IdRes.package_item_status_embedded_publisher_name)

    private val embeddedImage: FLMediaView = itemView.findViewById(IdRes.package_item_status_embedded_image)

    // Falls back to the image itself when the layout has no separate container
    private val embeddedImageContainer: View = itemView.findViewById<View>(IdRes.package_item_status_embedded_image_container) ?: embeddedImage

    private val headerHelper: ActionBarViewHolder = ActionBarViewHolder(itemView, actionHandler, true, false)
    private val footerHelper: AttributionBar = AttributionBar(section, itemView, actionHandler, false)
    /**
     * Section-style holders have no overflow binder, so bind skips that step for them.
     */
    private val sectionHelper: OverflowBinder? = if (embeddedItemIsSection) null else OverflowBinder(itemView, actionHandler)

    private lateinit var statusItem: StatusPackageItem

    init {
        itemView.setOnClickListener { onItemClicked(itemView) }
        embeddedContainer.setOnClickListener { onEmbeddedClicked(it) }
    }

    private fun onItemClicked(itemView: View) {
        actionHandler.openArticle(statusItem.statusItem, itemView, "layout")
    }

    /**
     * With no embedded item, the tap is ignored.
     */
    private fun onEmbeddedClicked(embeddedItemView: View) {
        val embedded = statusItem.embeddedItem ?: return
        actionHandler.openArticle(embedded.item, embeddedItemView, "layout")
    }

    /**
     * Non-status packages fail this cast. The overflow binder receives the embedded item, or null
     * when there is none.
     */
    public override fun bind(packageItem: PackageItem, section: Section) {
        statusItem = packageItem as StatusPackageItem
        headerHelper.bindPackage(statusItem)
        footerHelper.bind(statusItem.statusItem.legacyItem, statusItem.isInGroup)
        sectionHelper?.bindItem(statusItem.embeddedItem?.item)

        statusNumber.setTextOrHide(packageItem.numberLabel)

        val context = itemView.context
        // A status consisting only of a URL shows no text
        val textToUse = if (Patterns.WEB_URL.matcher(packageItem.text).matches()) null else packageItem.text
        // When text remains, section links inside it are accent-colored and open their subsection
        // on tap.
        val linkify = if (textToUse != null) {
            textToUse.linkifyText(packageItem.sectionLinks,
                    getColor(context, ColorRes2.accent)) { sectionLink: ValidSectionLink -> actionHandler.openSubsection(sectionLink) }
        } else {
            null
        }

        statusText.text = linkify
        // The text area is hidden both when there is no text and when the linkified result is
        // blank, for example whitespace-only text.
        textContainer.visibility = if (linkify?.isNotBlank() == true) View.VISIBLE else View.GONE

        val embedded: EmbeddedItem? = statusItem.embeddedItem
        if (embedded != null) {
            embeddedContainer.visibility = View.VISIBLE
            embeddedTitle.text = embedded.title

            // YouTube embeds join the section title and the service name through a format string;
            // trim strips edge whitespace that an empty title can leave.
            embeddedPublisherName.text = if (embedded.item is YoutubeItem) {
                context.getString(StringRes.publisher_on_service_format, embedded.sectionTitle ?: "", context.getString(StringRes.youtube)).trim()
            } else {
                embedded.sectionTitle
            }

            // Visibility is set in both branches so a reused holder never keeps the previous
            // item's image area.
            if (embedded.image != null) {
                embeddedImageContainer.visibility = View.VISIBLE
                ImageLoader.newRequestBuilder(context)
                        .fromValidImage(embedded.image)
                        .into(embeddedImage)
            } else {
                embeddedImageContainer.visibility = View.GONE
            }

            // Only some layouts have this view; unlike the plain embedded image, it loads with a
            // placeholder and the default border.
            embeddedMediaView?.let {
                val mediaImage = embedded.mediaImage
                if (mediaImage == null) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    ImageLoader.newRequestBuilder(context)
                            .withDefaultBorder()
                            .placeholderRes(DrawableRes.image_placeholder)
                            .fromValidImage(mediaImage)
                            .into(it)
                }
            }

            // The status text is cut to 3 lines when an embedded card follows it and allowed 10
            // lines otherwise.
            statusText.maxLines = 3

        } else {
            embeddedContainer.visibility = View.GONE
            statusText.maxLines = 10
        }
    }

    companion object {

        /**
         * Unlike the post holder, this never throws. Every type other than section and small,
         * ITEM_STATUS_MEDIUM included, gets the default status layout.
         */
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionActions): StatusViewHolder {
            val resId = when (viewType) {
                ViewType.ITEM_STATUS_SECTION -> LayoutRes.package_item_status_section
                ViewType.ITEM_STATUS_SMALL -> LayoutRes.package_item_status_small
                else -> LayoutRes.package_item_status
            }

            val itemView = LayoutInflater.from(parent.context).inflate(resId, parent, false)
            val isSection = viewType == ViewType.ITEM_STATUS_SECTION

            return StatusViewHolder(section, itemView, actionHandler, isSection)
        }

    }
}
