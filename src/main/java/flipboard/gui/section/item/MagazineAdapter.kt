/*
 * Turns a fixed list of feed items into carousel view holders. Every holder is created for the
 * same section and uses a single view type, and each position binds its item with the "magazine"
 * tag. The item count follows the list size.
 */
package flipboard.gui.section.item

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import flipboard.model.FeedItem
import flipboard.service.Section

import app.feed.holders.CarouselItemViewHolder

class MagazineAdapter(
    private val section: Section,
    private val magazineList: List<FeedItem>
) : RecyclerView.Adapter<CarouselItemViewHolder>() {
    override fun getItemCount(): Int = magazineList.size

    override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
        val item = magazineList[position]
        holder.bindRemoteItem(item, "magazine", false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder =
        CarouselItemViewHolder.factory.create(section, parent, true)
}
