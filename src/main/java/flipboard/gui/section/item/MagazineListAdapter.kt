/*
 * Feeds a fixed list of section items to a RecyclerView as carousel holders: the count is the list
 * size, each holder is created for the given section, and binding hands over the item and the
 * action handler.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section
import app.feed.holders.CarouselItemViewHolder
import app.feed.holders.SectionItem
import app.feed.SectionActions

class MagazineListAdapter(private val section: Section, private val actionHandler: SectionActions, private val magazineList: List<SectionItem>) : RecyclerView.Adapter<CarouselItemViewHolder>() {
    override fun getItemCount(): Int {
        return magazineList.size
    }

    override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
        // Every row passes false and the "pagebox" tag, whatever its position.
        holder.bindItemAction(magazineList[position].item, actionHandler, false, "pagebox")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
        return CarouselItemViewHolder.create(section, parent)
    }
}
