/*
 * Shows a franchise carousel made of a title, a description and a horizontal RecyclerView of
 * section-link items. bind stores the section and the item list in holder fields that the inner
 * CarouselAdapter reads directly. It then decides the compact style and asks the adapter to redraw
 * everything. onCreateViewHolder reads the lateinit section and getItemCount reads the lateinit
 * list, so bind has to run before the list lays out.
 */
package app.feed.holders

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.SectionActions
import app.util.setTextOrHide
import flipboard.model.FeedItem
import flipboard.service.Section
import app.feed.item.ContentItem
import app.feed.item.SectionFeedItem
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes

class SectionLinkCarouselViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) :
        PackageViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.franchise_carousel, parent, false)) {

    /**
     * The spacing is read from resources on first use and then cached for the life of the holder.
     */
    private val paddingLazy = lazy { itemView.context.resources.getDimensionPixelSize(DimenRes.carousel_item_spacing) }
    private val adapter = CarouselAdapter()
    private lateinit var section: Section
    private lateinit var sectionLinkItems: List<ContentItem<FeedItem>>
    private val titleView = itemView.findViewById<TextView>(IdRes.franchise_carousel_title)
    private val descriptionView = itemView.findViewById<TextView>(IdRes.franchise_carousel_description)
    private val itemListView = itemView.findViewById<RecyclerView>(IdRes.franchise_carousel_item_list).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = this@SectionLinkCarouselViewHolder.adapter

        // Leading space before the first item, trailing space after every item
        addItemDecoration(object : RecyclerView.ItemDecoration() {

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Position 0 also gets left spacing, and every item gets right spacing, so
                // neighbouring items are one spacing apart rather than two.
                when (parent.getChildAdapterPosition(view)) {
                    0 -> outRect.left = computePadding()
                }
                outRect.right = computePadding()
            }
        })
    }

    private fun computePadding(): Int {
        return paddingLazy.value
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        this.section = section

        packageItem as FranchiseCarouselItem
        titleView.setTextOrHide(packageItem.title)
        descriptionView.setTextOrHide(packageItem.text)
        // The same object is also cast to FeedItemsSource to read its items, so this package item
        // has to satisfy both casts.
        sectionLinkItems = (packageItem as FeedItemsSource).items

        adapter.apply {
            // One profile or topic link makes the whole carousel compact. For example, link types
            // profile, null and other give true. Items that are not SectionFeedItem count as null.
            this.useCompactStyle = sectionLinkItems.any { (it as? SectionFeedItem<FeedItem>)?.linkType == "profile" || (it as? SectionFeedItem<FeedItem>)?.linkType == "topic" }
            // A full redraw is needed because the list reference is replaced wholesale.
            this.notifyDataSetChanged()
        }
    }

    inner class CarouselAdapter : RecyclerView.Adapter<CarouselItemViewHolder>() {

        /**
         * Set by the outer bind before notifyDataSetChanged, so every item in the carousel binds
         * with the same style.
         */
        var useCompactStyle = false

        override fun getItemCount() = sectionLinkItems.size

        override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
            holder.bindItemAction(sectionLinkItems[position], actionHandler, useCompactStyle, "ngl_carousel")
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CarouselItemViewHolder.factory.create(section, parent)
    }
}
