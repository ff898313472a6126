/*
 * Displays a mixed list of search results in a RecyclerView. It picks a view holder for each row
 * from the row's numeric type and binds it from the matching SearchListItem subclass. Nearly every
 * tap is passed to a constructor callback; story rows instead open their post directly through
 * openItem. The adapter owns a single list, items, which the three methods at the bottom swap for
 * a new list before sending the matching notify call. Holders keep the item and position from
 * their latest bind, so click listeners attached once at creation act on whichever row the holder
 * currently shows.
 */
package search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.item.PostItem
import kj.ImageLoader
import app.feed.getActivity
import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.FeedItemUtils
import flipboard.gui.section.openItem
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.service.Section
import app.util.ColorHelper
import app.util.StringFormatter
import app.util.getThemeData
import app.util.setTextOrHide

/**
 * All six callbacks are invoked from the inner holders. Five run from click listeners.
 * reachEndOfList runs only when StoryViewHolder binds the last row.
 */
class SearchResultsAdapter(
        private val seeMoreSearch: (String, String, Int) -> Unit,
        private val seeMoreNavigate: (String) -> Unit,
        private val seeMoreSocial: (String, Int) -> Unit,
        private val onItemClicked: (Int, SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (String) -> Unit,
        private val reachEndOfList: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Never changed in place. addItems and insertMoreItems build a fresh list each time, while
     * replaceItems stores the caller's list itself.
     */
    private var items: List<SearchListItem> = listOf()

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * This value chooses the holder in onCreateViewHolder. Because RecyclerView recycles holders
     * per type, it also ensures that the holder given to onBindViewHolder was created for this
     * item's type.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        // Each cast assumes a type number always belongs to the same SearchListItem subclass; a
        // mismatch throws ClassCastException. Placeholder, busy and spacer holders carry no data,
        // so they match no branch and nothing is bound.
        when (holder) {
            is HeaderViewHolder -> holder.bind(item as HeaderItem)
            is MoreViewHolder -> holder.bind(item as MoreResultsItem, position)
            is MoreNavigateViewHolder -> holder.bind(item as CategoryTitleItem)
            is TopicTagViewHolder -> holder.bind(item as TopicTagResultItem, position)
            is MagazineViewHolder -> holder.bind(item as TopResultItem, position)
            is GeneralViewHolder -> holder.bind(item as SearchResultRow, position)
            is StoryViewHolder -> holder.bind(item as SectionPostItem, position)
        }
    }

    /**
     * Any type number not listed here gets GeneralViewHolder, whose bind then expects a
     * SearchResultRow.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View types as reported by SearchListItem.type
        return when (viewType) {
            5 -> HeaderViewHolder(parent)
            6 -> PlaceholderViewHolder(parent)
            1 -> MagazineViewHolder(parent)
            0 -> TopicTagViewHolder(parent)
            8 -> BusyViewHolder(parent)
            3 -> MoreViewHolder(parent)
            4 -> MoreNavigateViewHolder(parent)
            10 -> SpacerViewHolder(parent)
            9 -> StoryViewHolder(parent)
            else -> GeneralViewHolder(parent)
        }

    }

    /**
     * A plain nested class, since it calls none of the adapter's callbacks.
     */
    private class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_header, parent, false)) {
        private val titleView = itemView.findViewById<TextView>(R.id.search_result_header_title)
        private val separatorView = itemView.findViewById<View>(R.id.search_result_header_separator)

        fun bind(headerItem: HeaderItem) {
            titleView.text = headerItem.title.uppercase(java.util.Locale.getDefault())
            // GONE removes the separator's space entirely instead of leaving a blank gap.
            separatorView.visibility = if (headerItem.showSeparator) View.VISIBLE else View.GONE
        }
    }

    private inner class GeneralViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_general, parent, false)) {
        private val imageView = itemView.findViewById<FLMediaView>(R.id.search_result_general_image_view)
        private val titleView = itemView.findViewById<UsernameTextView>(R.id.search_result_general_title_text)
        private val subtitleView = itemView.findViewById<TextView>(R.id.search_result_general_subtitle_text)

        private var item: SearchResultRow? = null
        private var position: Int = 0

        /**
         * The listener is attached once per holder and reads item and position at click time. A
         * recycled holder therefore reports its latest bound row. Before the first bind, item is
         * null and a tap does nothing.
         */
        init {
            itemView.setOnClickListener {
                item?.also {
                    onItemClicked(position, it.searchResultItem)
                }
            }
        }

        fun bind(generalItem: SearchResultRow, position: Int) {
            item = generalItem
            this.position = position

            val searchResultItem = generalItem.searchResultItem
            val isSpecialSize = searchResultItem.isFavicon

            // Favicons get the favicon dimension and every other image gets the general size. Both
            // width and height are set from it, so the image area is square.
            val desiredSize =
                    if (isSpecialSize) R.dimen.search_result_favicon_size
                    else R.dimen.search_result_general_image_size

            val finalSize = itemView.context.resources.getDimensionPixelSize(desiredSize)

            val layoutParams = imageView.layoutParams
            layoutParams.width = finalSize
            layoutParams.height = finalSize
            // Assigning the params back makes the view lay out again. This matters because a
            // recycled holder may still carry the other size from its previous row.
            imageView.layoutParams = layoutParams

            // Both branches set an image, so a recycled row never keeps the previous result's
            // picture. A null URL shows the placeholder without starting a load.
            if (searchResultItem.imageURL != null) {
                ImageLoader.newRequestBuilder(itemView.context)
                        .placeholderRes(R.drawable.search_general_placeholder)
                        .withItemImageUrl(searchResultItem.imageURL)
                        .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.search_general_placeholder)
            }
            titleView.text = searchResultItem.title
            titleView.setVerifiedType(searchResultItem.verifiedType)
            setTextOrHide(subtitleView, searchResultItem.description)
        }
    }

    private inner class MagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_magazine, parent, false)) {
        private val imageView = itemView.findViewById<FLMediaView>(R.id.search_result_magazine_image_view)
        private val titleView = itemView.findViewById<TextView>(R.id.search_result_magazine_title_text)
        private val authorView = itemView.findViewById<TextView>(R.id.search_result_magazine_author_text)
        private val metricsView = itemView.findViewById<TextView>(R.id.search_result_magazine_metrics_text)

        private var item: SearchResultItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                item?.also {
                    onItemClicked(position, it)
                }
            }
        }

        fun bind(magazineItem: TopResultItem, position: Int) {
            val searchResultItem = magazineItem.searchResultItem
            item = searchResultItem
            this.position = position

            ImageLoader.newRequestBuilder(itemView.context)
                    .placeholderRes(R.drawable.search_magazine_placeholder)
                    .withItemImageUrl(searchResultItem.imageURL)
                    .into(imageView)

            titleView.text = searchResultItem.title

            // A null or empty author becomes null and is passed to setTextOrHide. Otherwise the
            // name is inserted into the localized "by author" template.
            val author = searchResultItem.magazineAuthor?.takeIf { it.isNotEmpty() }?.let {
                StringFormatter.format(itemView.context.getString(R.string.search_magazine_by_author), it)
            }

            setTextOrHide(authorView, author)
            setTextOrHide(metricsView, searchResultItem.metricsDisplay)
        }
    }

    private inner class TopicTagViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_topic_tag, parent, false)) {
        private val topicTagView = itemView.findViewById<TopicTagView>(R.id.search_result_topic_tag)

        private var item: SearchResultItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                item?.also {
                    onItemClicked(position, it)
                }
            }
        }

        fun bind(topicTagItem: TopicTagResultItem, position: Int) {
            item = topicTagItem.searchResultItem
            this.position = position

            topicTagView.setTopicText(topicTagItem.searchResultItem.title)
        }
    }

    /**
     * The tint and visibility are applied once at creation because this holder is never bound.
     */
    private class BusyViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_busy, parent, false)) {
        init {
            val busy = itemView.findViewById<FLBusyView>(R.id.search_result_busy)
            val filter = ColorHelper.getColorFilterForResource(parent.context, R.color.search_result_busy_color)
            busy.indeterminateDrawable.setColorFilter(filter)
            busy.visibility = View.VISIBLE
        }
    }

    private inner class MoreViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        private val textView = itemView.findViewById<TextView>(R.id.search_result_more_item_text)

        private var moreItem: MoreResultsItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                moreItem?.also {
                    // Social rows report through seeMoreSocial, then through
                    // onSocialMoreItemClicked only when the item names a service. Other rows pass
                    // category, query text and position to seeMoreSearch.
                    if (it.isSocialResult) {
                        seeMoreSocial(it.moreResult, position)
                        it.service?.also { network -> onSocialMoreItemClicked(network) }
                    } else {
                        seeMoreSearch(it.category, it.moreResult, position)
                    }
                }
            }
        }

        fun bind(moreItem: MoreResultsItem, position: Int) {
            this.moreItem = moreItem
            this.position = position

            // Social rows show their title unchanged, while search rows wrap it in the localized
            // "see more" template.
            textView.text = (if (moreItem.isSocialResult) {
                moreItem.title
            } else {
                StringFormatter.format(itemView.context.resources.getString(R.string.search_see_more), moreItem.title)
            })
        }
    }

    /**
     * Shares the layout and "see more" wording with MoreViewHolder. A tap only navigates to the
     * category and carries no position.
     */
    private inner class MoreNavigateViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        private val textView = itemView.findViewById<TextView>(R.id.search_result_more_item_text)

        private var moreItem: CategoryTitleItem? = null

        init {
            itemView.setOnClickListener {
                moreItem?.also {
                    seeMoreNavigate(it.category)
                }
            }
        }

        fun bind(moreItem: CategoryTitleItem) {
            this.moreItem = moreItem
            textView.text = StringFormatter.format(itemView.context.resources.getString(R.string.search_see_more), moreItem.title)
        }
    }

    private class SpacerViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_spacer, parent, false))

    private class PlaceholderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_placeholder, parent, false))

    private inner class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_story, parent, false)) {
        private val imageView = itemView.findViewById<FLMediaView>(R.id.search_result_story_image_view)
        private val titleView = itemView.findViewById<TextView>(R.id.search_result_story_title_text)
        private val attributionView = itemView.findViewById<TextView>(R.id.search_result_story_attribution_text)

        private var item: PostItem<FeedItem>? = null
        private var section: Section? = null

        init {
            itemView.setOnClickListener {
                // Opening needs both the post and its section, so a tap before the first bind is
                // ignored.
                if (item != null && section != null) {
                    openItem(item!!, section!!, 0, null, itemView.getActivity(), false, itemView, "main_search")
                }
            }
        }

        fun bind(storyItem: SectionPostItem, position: Int) {
            section = storyItem.section
            val searchResultItem = storyItem.postItem
            titleView.text = searchResultItem.title
            val image = searchResultItem.images?.firstOrNull()
            // With no image, the placeholder replaces any image left from a previous row.
            if (image != null) {
                ImageLoader.newRequestBuilder(itemView.context)
                        .fromValidImage(image)
                        .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.search_general_placeholder)
            }

            // Set before building attribution, which reads item?.value.
            item = searchResultItem

            val attrColor = getThemeData(itemView.context, R.attr.search_story_attribution_color)
            // The attribution is built from the newly bound section and post value, using the
            // theme's attribution color.
            val styledText = FeedItemUtils.buildAttributionText(itemView.context, section, item?.value, attrColor, true, false, false)
            setTextOrHide(attributionView, styledText)

            // Binding the last row asks for the next page of results
            if (position == items.size - 1) {
                // Posting delays the callback until after the current bind and layout pass. A
                // listener that appends rows through addItems then does not change the adapter
                // while RecyclerView is still binding. For example, with 20 items the call fires
                // when position 19 is bound.
                itemView.post {
                    reachEndOfList()
                }
            }
        }
    }

    /**
     * Appends after the current rows and announces only the new range. With 10 existing rows and 5
     * added, insertStart is 10 and the call is notifyItemRangeInserted(10, 5). Existing rows keep
     * their views.
     */
    fun addItems(addedItems: List<SearchListItem>): List<SearchListItem> {
        val insertStart = itemCount

        val newItems = mutableListOf<SearchListItem>()
        newItems.addAll(items)
        newItems.addAll(addedItems)
        items = newItems

        notifyItemRangeInserted(insertStart, addedItems.size)
        return items
    }

    /**
     * Replaces the single row at position with moreItems; position must be a valid index. With 5
     * rows and position 2, take(2) keeps rows 0 and 1, and takeLast(5 - 3) keeps rows 3 and 4. Row
     * 2 is dropped and moreItems take its place. When position is the last index, takeLast(0) adds
     * nothing.
     */
    fun insertMoreItems(moreItems: List<SearchListItem>, position: Int): List<SearchListItem> {
        val newItems = mutableListOf<SearchListItem>()
        newItems.addAll(items.take(position))
        newItems.addAll(moreItems)
        newItems.addAll(items.takeLast(itemCount - (position + 1)))
        items = newItems

        // The removal is announced before the insert at the same index, matching the swap just
        // made. The stored positions of later holders stay stale until they are rebound.
        notifyItemRemoved(position)
        notifyItemRangeInserted(position, moreItems.size)
        return items
    }

    /**
     * A full reset that rebinds every visible row. It is needed here because the new list is
     * unrelated to the old one, so no ranges can be computed.
     */
    fun replaceItems(resultItems: List<SearchListItem>) {
        items = resultItems
        notifyDataSetChanged()
    }
}
