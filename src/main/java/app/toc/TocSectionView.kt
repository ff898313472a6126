/*
 * Shows TOC sections as a grid of magazine tiles and reports taps through onClickSection.
 * setSections replaces the backing list of BoardItem wrappers and refreshes the inner adapter,
 * whose holders bind each item with a placeholder color chosen by its position.
 */
package app.toc

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.GridSpacingItemDecoration2
import flipboard.gui.MagazineGridItemView as MagazineTileView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import app.R.dimen as DimenRes

class TocSectionView(context: Context, private val onClickSection: (TocSection) -> Unit) {

    /**
     * Must be declared before recyclerView, whose initializer reads it; otherwise the grid would
     * receive a null adapter.
     */
    private val adapter = TocAdapter()

    private val items = mutableListOf<BoardItem>()

    val recyclerView = RecyclerView(context).apply {
        // The column count is the available width divided by the tile width, rounded down; for
        // example, 1080 px over 320 px tiles gives 3 columns. Tablets use a fixed grid width
        // instead of the screen width.
        val columnCount = ((if (FlipboardManager.instance.isTablet) {
            resources.getDimensionPixelSize(DimenRes.tablet_grid_width)
        } else {
            resources.displayMetrics.widthPixels
        }) / resources.getDimensionPixelSize(DimenRes.tile_width))
        layoutManager = GridLayoutManager(context, columnCount, RecyclerView.VERTICAL, false)
        addItemDecoration(GridSpacingItemDecoration2(context, columnCount))
        // Qualified because inside apply the bare name refers to the RecyclerView's own adapter.
        adapter = this@TocSectionView.adapter
    }

    private inner class TocAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TocViewHolder) {
                holder.bind(items[position], position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return TocViewHolder(parent)
        }
    }

    private inner class TocViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {
        /**
         * Set in bind, so a click reports whichever item was bound to this holder last.
         */
        private lateinit var item: BoardItem
        private val tile: MagazineTileView = itemView as MagazineTileView

        private fun onItemClicked(view: View) {
            onClickSection(item.tocSection)
        }

        fun bind(item: BoardItem, position: Int) {
            this.item = item
            val tileColor = SectionMenu.tileColors[position % SectionMenu.tileColors.size]
            tile.bindTocSection(tocSection = item.tocSection, placeholderResource = tileColor)
        }

        init {
            tile.setOnClickListener { view ->
                onItemClicked(view)
            }
        }
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    fun setSections(tocSections: List<TocSection>) {
        items.clear()
        items.addAll(tocSections.map { BoardItem(it) })
        adapter.notifyDataSetChanged()
    }
}
