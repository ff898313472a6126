/*
 * Renders a video feed item: a media image, title, publisher avatar, byline with an HD marker and
 * timestamp, plus an action bar, attribution footer and overflow menu driven by helper binders.
 * The companion factory picks the small or medium layout from the view type and constructs the
 * holder. bind then casts the item, hands it to the three binders and fills the views. The click
 * listeners set in the constructor read the item stored by bind, so they rely on bind having run.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import app.R
import app.feed.FeedTextFormatter
import kj.ImageLoader
import app.feed.SectionActions
import app.feed.item.YoutubeItem
import app.time.formatTimestamp
import app.util.getThemeData
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section

class VideoViewHolder private constructor(
    section: Section,
    itemView: View,
    private val actionHandler: SectionActions
) : ItemViewHolder(itemView) {

    private lateinit var videoItem: VideoItem

    private val mediaViewGroup: FLMediaViewGroup = itemView.findViewById(R.id.package_item_video_media)
    private val title: TextView = itemView.findViewById(R.id.package_item_video_title)
    private val publisherAvatar: FLMediaView = itemView.findViewById(R.id.package_item_video_publisher_avatar)
    private val publisherName: TextView = itemView.findViewById(R.id.package_item_video_publisher_name)
    private val timestamp: TextView = itemView.findViewById(R.id.package_item_video_timestamp)
    private val mediaBinder: ActionBarViewHolder = ActionBarViewHolder(itemView, actionHandler, false, false)
    private val footerBinder: AttributionBar = AttributionBar(section, itemView, actionHandler, false, true)
    private val overflowBinder: OverflowBinder = OverflowBinder(itemView, actionHandler)

    init {
        // A tap anywhere on the row opens the article of the item most recently bound.
        itemView.setOnClickListener { actionHandler.openArticle(videoItem.item, itemView, "layout") }

        // Tapping the avatar does nothing when the bound item has no section link.
        publisherAvatar.setOnClickListener {
            videoItem.sectionLink?.let { sectionLink ->
                actionHandler.openSubsection(sectionLink)
            }
        }
    }

    override fun bind(item: PackageItem, section: Section) {
        videoItem = item as VideoItem

        mediaBinder.bindPackage(videoItem)
        footerBinder.bind(videoItem.item.legacyItem, videoItem.isInGroup)
        overflowBinder.bind(videoItem.item)

        val context = itemView.context

        val imageMediaItems = videoItem.images?.map { FLMediaViewGroup.MediaItem.Image(it) }

        // images is null both when the image is missing and when it is hidden. In either case the
        // media area collapses and the overflow binder is told the media is hidden.
        if (imageMediaItems.isNullOrEmpty()) {
            mediaViewGroup.setVisibility(View.GONE)
            overflowBinder.onMediaHidden()
        } else {
            mediaViewGroup.setVisibility(View.VISIBLE)
            mediaViewGroup.setMediaItems(imageMediaItems, null, null)
        }

        title.text = videoItem.title

        val videoSectionLinkImage = videoItem.sectionLink?.image

        // The avatar shows only when the section link has an image and the attribution footer has
        // no actor, and it is hidden otherwise.
        if (videoSectionLinkImage != null && !footerBinder.hasActor()) {
            publisherAvatar.setVisibility(View.VISIBLE)
            ImageLoader.newRequestBuilder(context).load(videoSectionLinkImage).placeholder(R.drawable.circle_placeholder).circleCrop().into(publisherAvatar)
        } else {
            publisherAvatar.setVisibility(View.GONE)
        }

        // Builds the byline from the section link, link name, price, callout colour and YouTube
        // status, and a tap on its section link opens that subsection.
        publisherName.text = FeedTextFormatter.buildByline(
            context, videoItem.sectionLink, videoItem.linkName,
            videoItem.item.legacyItem.itemPrice, getThemeData(context, R.attr.flipboardCalloutColor),
            FlipboardManager.instance.normalTypeface,
            videoItem.item is YoutubeItem, videoItem.item.attribution
        ) { sectionLink -> actionHandler.openSubsection(sectionLink) }

        // The HD badge is set as the left drawable for high-quality items, and otherwise 0 clears
        // any badge left by an earlier bind of this recycled holder.
        publisherName.setCompoundDrawablesWithIntrinsicBounds(
            if (videoItem.highQuality) R.drawable.article_item_hd else 0, 0, 0, 0
        )

        // The timestamp becomes null when the item has no creation date, so a recycled holder
        // never keeps a time from an earlier item.
        timestamp.text = videoItem.item.dateCreated?.let { formatTimestamp(it, itemView.context, false) }
    }

    companion object VideoViewFactory {

        /**
         * Only the two video view types are accepted, and any other type throws
         * IllegalArgumentException. The view is inflated without attaching it to the parent,
         * leaving the RecyclerView to add it.
         */
        fun create(section: Section, viewType: FeedAdapter.ViewTypes.ViewType, parent: ViewGroup, actionHandler: SectionActions): VideoViewHolder {
            @LayoutRes
            val layoutRes: Int = when (viewType) {
                FeedAdapter.ViewTypes.ViewType.ITEM_VIDEO_SMALL -> R.layout.feed_item_video_small_portrait
                FeedAdapter.ViewTypes.ViewType.ITEM_VIDEO_MEDIUM -> R.layout.feed_item_video_medium
                else -> throw IllegalArgumentException(
                    "View type ($viewType) is not supported by ${VideoViewHolder::class.java.simpleName}!"
                )
            }

            val itemView = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
            return VideoViewHolder(section, itemView, actionHandler)
        }

    }
}
