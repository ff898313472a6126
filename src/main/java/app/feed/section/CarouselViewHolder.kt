/*
 * Renders one horizontal row of video cards inside the vertical home list. The holder owns a
 * nested RecyclerView and its own adapter. bind copies a CarouselItem's videos into the shared
 * items list, which the adapter, the edge-spacing decoration and the card holders all read. It
 * also stores the section id that card clicks forward. Every card in a row uses the row's own view
 * type, which selects the large or small card layout and spacing. A card click goes to the
 * TvHomeListener with the bound video, the section id and the clicked view.
 */
package app.feed.section

import android.graphics.Rect
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.item.VideoItem as VideoContentItem
import app.feed.section.TvContentAdapter.ItemTypes.ItemType
import kj.ImageLoader
import app.time.formatTimestamp
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem

/**
 * The default RecyclerView is built from the parent's context and becomes itemView, so the row
 * itself is the scrolling list.
 */
class CarouselViewHolder(parent: ViewGroup, private val eventHandler: TvHomeView.TvHomeListener, private val viewType: ItemType, recyclerView: RecyclerView = RecyclerView(parent.context)) : HomeViewHolder(recyclerView) {

    /**
     * Set by bind and read by every card click; a click before the first bind throws because the
     * field is lateinit.
     */
    private lateinit var sectionId: String

    private val items = mutableListOf<VideoContentItem<FeedItem>>()

    private val adapter = CarouselAdapter()

    /**
     * Resolved on first use by the decoration; ITEM_CAROUSEL_LARGE takes the large spacing and any
     * other type the small one.
     */
    private val spacing: Int by lazy {
        itemView.context.resources.getDimensionPixelSize(
            if (viewType == ItemType.ITEM_CAROUSEL_LARGE) R.dimen.carousel_large_item_spacing else R.dimen.carousel_small_item_spacing
        )
    }

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Only the outer edges get padding: the first card a left inset, the last a right
                // inset. With a single card both checks see position 0, and only the left inset
                // applies because the first branch wins.
                val pos = parent.getChildAdapterPosition(view)
                if (pos == 0) {
                    outRect.set(spacing, 0, 0, 0)
                } else if (pos == items.lastIndex) {
                    outRect.set(0, 0, spacing, 0)
                }
            }
        })
    }

    override fun bind(item: HomeItem) {
        (item as CarouselItem).let {
            items.clear()
            items.addAll(item.items)
            // The whole nested list is redrawn, since the new items replace the old ones without
            // diffing.
            adapter.notifyDataSetChanged()
            sectionId = item.sectionId
        }
    }

    fun createViewHolder(viewType: ItemType, parent: ViewGroup): CarouselItemViewHolder {
        val itemView = when (viewType) {
            ItemType.ITEM_CAROUSEL_LARGE -> LayoutInflater.from(parent.context).inflate(R.layout.view_tv_carousel_item, parent, false)
            ItemType.ITEM_CAROUSEL_SMALL -> LayoutInflater.from(parent.context).inflate(R.layout.view_tv_home_small_item, parent, false)
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
        return CarouselItemViewHolder(itemView)
    }

    inner class CarouselAdapter: RecyclerView.Adapter<CarouselItemViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Returns the row's type ordinal for every position, and onCreateViewHolder turns it back
         * into an ItemType with values().
         */
        override fun getItemViewType(position: Int): Int {
            return this@CarouselViewHolder.viewType.ordinal
        }

        override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
            val type = ItemType.values()[viewType]
            return when (type) {
                ItemType.ITEM_CAROUSEL_LARGE, ItemType.ITEM_CAROUSEL_SMALL -> createViewHolder(type, parent)
                else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
            }
        }
    }

    inner class CarouselItemViewHolder(itemView: View)  : RecyclerView.ViewHolder(itemView) {
        /**
         * Kept so that the click listener, attached once in init, forwards whichever video this
         * recycled holder was bound to last.
         */
        private lateinit var videoItem: VideoContentItem<FeedItem>

        private val imageView = itemView.findViewById<FLMediaView>(R.id.flipboard_tv_home_item_carousel_image)
        private val titleView = itemView.findViewById<TextView>(R.id.flipboard_tv_home_item_carousel_title)
        private val durationView = itemView.findViewById<TextView>(R.id.flipboard_tv_home_item_carousel_duration)
        private val publisherView = itemView.findViewById<TextView>(R.id.flipboard_tv_home_item_carousel_publisher_title)
        /**
         * These lookups are nullable because the views may be missing from the inflated card
         * layout, and bind then skips them.
         */
        private val logoView = itemView.findViewById<FLMediaView?>(R.id.flipboard_tv_carousel_logo)
        private val subtitleView = itemView.findViewById<TextView?>(R.id.flipboard_tv_carousel_item_subtitle)

        init {
            itemView.setOnClickListener { onCarouselItemClick(it) }
        }

        private fun onCarouselItemClick(view: View) {
            eventHandler.onItemClick(videoItem, sectionId, view)
        }

        fun bind(item: VideoContentItem<FeedItem>) {
            videoItem = item
            val context = itemView.context
            ImageLoader.newRequestBuilder(context).fromValidImage(item.image).into(imageView)

            titleView.text = item.title
            publisherView.text = item.publisher?.title

            // The duration is passed as seconds, so 125 gives "02:05"; a null duration hides the
            // label.
            val durationText = item.duration?.let { DateUtils.formatElapsedTime(it.toLong()) }
            if (durationText.isNullOrBlank()) {
                durationView.visibility = View.GONE
            } else {
                durationView.visibility = View.VISIBLE
                durationView.text = durationText
            }

            logoView?.apply {
                val logo = item.publisher?.image
                if (logo == null) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    ImageLoader.newRequestBuilder(itemView.context).circleCrop().fromValidImage(logo).into(this)
                }
            }

            subtitleView?.setTextOrHide(videoItem.dateCreated?.let { formatTimestamp(it, itemView.context, false) })
        }
    }
}
