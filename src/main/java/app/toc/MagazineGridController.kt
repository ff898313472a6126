/*
 * Drives a RecyclerView grid of magazine tiles, board tiles and full-width header rows. A shared
 * items list backs the inner adapter. setMagazines or showMagazinesAndBoards fill that list; drag
 * callbacks, popup-menu actions and bus events then change it in place, and each change is
 * followed by an adapter notification. Reorders and move-to-top are applied locally first and then
 * sent to the server through moveMagazineAfter. While the view is attached, board events from
 * UserManager.bus remove or refresh board tiles, and each removal reports the remaining board
 * count to onBoardRemovedListener.
 */
package app.toc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.dragdrop.ItemTouchCallback
import app.feed.bindToView
import app.feed.getActivity
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import rx.ResultSubscriber
import app.toc.MagazineGridItem.SectionItem as BoardTile
import app.toc.MagazineGridItem.HeaderRow
import app.toc.MagazineGridItem.MagazineItem as MagazineTile
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.gui.GridSpacingItemDecoration2
import flipboard.gui.MagazineGridItemView as MagazineTileView
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.bindView
import flipboard.gui.section.getBoardInfo
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.BoardSectionActions
import flipboard.gui.board.MagazineSectionActions
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.SectionUserRequest as BoardUpdatedEvent
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetchRequest
import flipboard.service.SectionUpdateRequest
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent.MethodEventData.overflow_menu

class MagazineGridController(private val magazineRecyclerView: RecyclerView, canReorderItems: Boolean, private val hasActionMenu: Boolean, private val onBoardRemovedListener: ((Int) -> Unit)?) {

    /**
     * True only after showMagazinesAndBoards and reset by setMagazines. It gates dragging and the
     * move-to-top entry through isOwnItem, and it is passed to every tile bind.
     */
    private var ownerView: Boolean = false
    private val adapter = MagazineGridAdapter()
    /**
     * Single backing list read by the adapter and changed by drags, menu actions and bus events,
     * so every change must be followed by a notify call to keep positions in step.
     */
    private val items = mutableListOf<MagazineGridItem>()
    private val activity = magazineRecyclerView.getActivity()
    private var itemListener: ItemListener? = null
    /**
     * Set only by showMagazinesAndBoards when boards exist, and lowered by removeBoardItem.
     */
    private var boardCount = 0

    // Tablets use a fixed grid width, phones the full screen width
    private val gridWidth = if (FlipboardManager.instance.isTablet) {
        activity.resources.getDimensionPixelSize(DimenRes.magazine_grid_max_width)
    } else {
        activity.resources.displayMetrics.widthPixels
    }
    /**
     * Integer division rounds down, e.g. a 1080px grid with 300px tiles gives 3 columns.
     */
    private val spanCount = gridWidth / activity.resources.getDimensionPixelSize(DimenRes.magazine_grid_item_width)

    init {
        val layoutManager = GridLayoutManager(activity, spanCount, RecyclerView.VERTICAL, false)
        magazineRecyclerView.setLayoutManager(layoutManager)
        magazineRecyclerView.addItemDecoration(GridSpacingItemDecoration2(magazineRecyclerView.context, spanCount))
        magazineRecyclerView.setAdapter(adapter)
        // The span lookup reads the adapter's view type, so view type 0 must mean a header here,
        // as it does in onCreateViewHolder.
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Header rows take the whole row
                return if (adapter.getItemViewType(position) == 0) spanCount else 1
            }
        })

        magazineRecyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made on each attach and tied to the RecyclerView through
                // bindToView; the cast is safe because of the preceding filter.
                UserManager.bus.filter { it is BoardUpdatedEvent }.map { it as BoardUpdatedEvent }.bindToView(magazineRecyclerView).observeOnMainThread().doOnNext { event ->
                    if (event is SectionUpdateRequest) {
                        // An update request removes the matching board tile, while a fetch request
                        // reloads that board's data from the server.
                        removeBoardItem(event.section)
                    } else if (event is SectionFetchRequest) {
                        refreshBoardItem(event.section)
                    }
                }.subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })

        // This only installs drag support; whether each item may actually be dragged is still
        // decided per item by canDragItem.
        if (canReorderItems) {
            ItemTouchHelper(ItemTouchCallback(adapter, layoutManager, true)).attachToRecyclerView(magazineRecyclerView)
        }
    }

    private fun removeBoardItem(section: Section?) {
        // A null section or null remoteId ends the call without changing the grid.
        val sectionId = section?.remoteId ?: return
        val item = items.firstOrNull { it is BoardTile && it.tocSection.remoteid == sectionId }
        if (item != null) {
            items.remove(item)
            adapter.notifyDataSetChanged()
            // Floored at zero so the listener never sees a negative count, e.g. 3 boards become 2
            // and then 2 is reported.
            boardCount = (boardCount - 1).coerceAtLeast(0)
            onBoardRemovedListener?.invoke(boardCount)
        }
    }

    private fun refreshBoardItem(section: Section) {
        // Runs the request on the IO scheduler and applies the result on the main thread, because
        // items and the adapter are touched there.
        FlipboardManager.instance.flapClient.service.getBoardInfo(section.boardId)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { response ->
                    val tocSection = response.results.firstOrNull() ?: return@doOnNext
                    // Looked up again on arrival, so a tile removed while the request was in
                    // flight is simply left alone; index is only used once item is known to be
                    // present.
                    val item = items.firstOrNull { it is BoardTile && it.tocSection.remoteid == section.remoteId }
                    val index = items.indexOf(item)
                    if (item != null) {
                        // Only the first result replaces the tile; an empty result list leaves the
                        // old tile in place.
                        items[index] = BoardTile(tocSection)
                        adapter.notifyDataSetChanged()
                    }
                }.subscribe({ }, { })
    }

    interface ItemListener {
        fun onItemSelected(item: MagazineGridItem)
    }

    private inner class MagazineGridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchCallback.Listener {

        /**
         * Only the signed-in user's own magazine tiles in owner view can be dragged; headers and
         * boards stay fixed.
         */
        override fun canDragItem(viewHolder: RecyclerView.ViewHolder): Boolean {
            return isOwnItem(items[viewHolder.getAdapterPosition()])
        }

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = items[position].viewType

        /**
         * By drop time, onItemMoved has already placed the item, so the dragged holder's position
         * is its final index.
         */
        override fun onItemDropped(previousPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, nextPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            val movedItem = items[draggedItemViewHolder.getAdapterPosition()] as MagazineTile
            // The server places the magazine after the item just before the drop slot, or at the
            // top when the predecessor is null. For example, a drop at index 3 sends the target of
            // the item at index 2. This cast assumes that neighbour is a magazine tile.
            val prevRemoteId = if (nextPosition == 0) null else (items[nextPosition - 1] as MagazineTile).magazine.magazineTarget
            FlipboardManager.instance.flapClient.service.moveMagazineAfter(movedItem.magazine.magazineTarget, prevRemoteId)
                    .doOnComplete { FlipboardManager.instance.currentUser.fetchMagazines() }
                    .subscribeOnIo()
                    .subscribe(ResultSubscriber())
        }

        override fun onItemDragEnded(previousPosition: Int) {
        }

        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val draggedItemPosition = draggedViewHolder.getAdapterPosition()
            val hoverOverItemPosition = hoverOverViewHolder.getAdapterPosition()

            // Remove-then-insert at the hover index yields the same final order that
            // notifyItemMoved describes. For example, dragging from 1 over 4 removes index 1, the
            // later items shift down, and inserting at 4 leaves the item at index 4.
            val draggedItem = items.removeAt(draggedItemPosition)
            items.add(hoverOverItemPosition, draggedItem)
            notifyItemMoved(draggedItemPosition, hoverOverItemPosition)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            when (viewHolder) {
                is TileViewHolder -> {
                    viewHolder.bind(items[position], position)
                }
                is HeaderViewHolder -> {
                    // The cast relies on the only items with view type 0 being HeaderRow.
                    viewHolder.bindHeader(items[position] as HeaderRow)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                HeaderViewHolder(parent)
            } else {
                TileViewHolder(parent)
            }
        }

        private inner class TileViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {

            private val tileView = itemView as MagazineTileView
            private val actionMenu: View by bindView(IdRes.options_icon_view) // the tile's options icon (MagazineGridItemView)
            private lateinit var magazineGridItem: MagazineGridItem
            private var boundPosition: Int = 0

            init {
                tileView.setOnClickListener { notifyItemSelected(magazineGridItem) }
                // Uses the live adapter position rather than the bound one, and ignores taps while
                // the holder has no position, e.g. during removal.
                actionMenu.setOnClickListener {
                    val position = getAdapterPosition()
                    if (position != RecyclerView.NO_POSITION) {
                        showItemMenu(magazineGridItem, position, actionMenu)
                    }
                }
            }

            internal fun bind(item: MagazineGridItem, position: Int) {
                magazineGridItem = item
                boundPosition = position
                val colors = SectionMenu.tileColors
                // Colors repeat through the list by position, e.g. with 5 colors position 7 uses
                // entry 2.
                val colorIndex = colors[position % colors.size]
                tileView.bindGridItem(item, ownerView, hasActionMenu, colorIndex)
            }
        }

        private inner class HeaderViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.magazine_grid_header, parent, false)) {

            private val headerTextView: TextView by bindView(IdRes.header_text)

            fun bindHeader(headerRow: HeaderRow) {
                headerTextView.text = headerRow.title
            }
        }
    }

    /**
     * Requires owner view, a magazine tile, and the magazine author's user id matching the current
     * user's uid.
     */
    private fun isOwnItem(selectedItem: MagazineGridItem) = ownerView && selectedItem is MagazineTile && selectedItem.magazine.author.userid == FlipboardManager.instance.currentUser.uid

    private fun showItemMenu(selectedItem: MagazineGridItem, selectedItemPosition: Int, anchor: View) {
        val popupMenu = PopupMenuWrapper(activity, anchor)

        // Headers, Empty and CreateItem add no entries, but the popup is still shown at the end.
        when (selectedItem) {
            is HeaderRow -> {}
            MagazineGridItem.Empty, MagazineGridItem.CreateItem -> {}
            is MagazineTile -> {
                val magazine = selectedItem.magazine
                if (isOwnItem(selectedItem)) {
                    // move the magazine to the top of the grid
                    if (selectedItemPosition != 0) {
                        popupMenu.addItemWithId(StringRes.move_magazine_to_top) {
                            items.add(0, items.removeAt(selectedItemPosition))
                            adapter.notifyItemMoved(selectedItemPosition, 0)
                            FlipboardManager.instance.flapClient.service.moveMagazineAfter(magazine.magazineTarget, null).subscribeOnIo().subscribe(ResultSubscriber())
                        }
                    }
                }

                // show section menu
                var section = FlipboardManager.instance.currentUser.findOrCreateSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, false)
                // This author check does not depend on ownerView, so the edit entry can appear
                // even in a grid filled by setMagazines. The feed is updated and contributors are
                // loaded before the menu opens.
                if (FlipboardManager.instance.currentUser.uid == magazine.author.userid) {
                    FeedUpdater.updateFeed(section, false, false)
                    section.loadContributors()
                    val editMagazine = StringFormatter.format(activity.getString(StringRes.edit_format), magazine.title)
                    popupMenu.addItem(editMagazine) { MagazineSectionActions.showMagazineMenu(activity, section, magazine, overflow_menu, "profile") }
                }
                SectionMenu.showSectionMenu(popupMenu, activity, section, overflow_menu, "profile", false)
            }

            is BoardTile -> {
                val boardSection = selectedItem.tocSection
                // Board tiles without a boardId get no entries at all.
                if (boardSection.boardId != null) {
                    // Show board menu
                    val section: Section = FlipboardManager.instance.currentUser.findSection(boardSection.remoteid)
                            ?: Section(boardSection).apply { tocSection.feedType = Section.TYPE_BOARD }
                    // Boards with no root topic get an edit entry that opens the board section
                    // actions; boards with a root topic get the customize screen instead.
                    if (boardSection.rootTopic == null) {
                        val renameBoard = StringFormatter.format(activity.getString(StringRes.edit_format), boardSection.title)
                        popupMenu.addItem(renameBoard) { BoardSectionActions.showSectionMenu(activity, section, overflow_menu, "profile") }
                    } else {
                        popupMenu.addItemWithId(StringRes.customize_board) { BoardCustomizePresenter.show(activity, section, overflow_menu, "profile") }
                    }
                    SectionMenu.showSectionMenu(popupMenu, activity, section, overflow_menu, "profile")
                }
            }
        }

        popupMenu.show()
    }

    private fun notifyItemSelected(item: MagazineGridItem) {
        val listener = itemListener
        // Only magazine and board tiles are forwarded, and only when a listener has been set;
        // headers and other items are ignored.
        if (listener != null && (item is MagazineTile || item is BoardTile)) {
            listener.onItemSelected(item)
        }
    }

    fun scrollToRemoteId(remoteId: String) {
        // Scrolls to the first tile whose remote id matches, checking magazine ids and board
        // section ids; nothing happens when there is no match.
        for (i in items.indices) {
            val item = items[i]
            if (item is MagazineTile && item.magazine.remoteid == remoteId) {
                magazineRecyclerView.smoothScrollToPosition(i)
                break
            }
            if (item is BoardTile && item.tocSection.remoteid == remoteId) {
                magazineRecyclerView.smoothScrollToPosition(i)
                break
            }
        }
    }

    fun scrollToTop() {
        magazineRecyclerView.smoothScrollToPosition(0)
    }

    /**
     * A null list leaves the grid empty. Clearing ownerView turns off dragging and move-to-top for
     * these magazines.
     */
    fun setMagazines(magazinesList: List<Magazine>?) {
        ownerView = false
        items.clear()
        magazinesList?.forEach { items.add(MagazineTile(it)) }
        adapter.notifyDataSetChanged()
    }

    fun setItemListener(listener: ItemListener?) {
        itemListener = listener
    }

    fun showMagazinesAndBoards(magazineList: List<Magazine>, contributorMagazineList: List<Magazine>, boardList: List<TocSection>) {
        ownerView = true
        items.clear()

        // Add magazines
        magazineList.forEach { items.add(MagazineTile(it)) }
        if (contributorMagazineList.isNotEmpty()) {
            // A header is added only when tiles come before it, so a group that starts the list
            // has no header. For example, zero own magazines and two contributor magazines give
            // two tiles with no header.
            if (items.size > 0) {
                val contributorHeader = FlipboardManager.instance.resources.getString(StringRes.contributor_magazines_title)
                items.add(HeaderRow(contributorHeader))
            }
            contributorMagazineList.forEach { items.add(MagazineTile(it)) }
        }

        // Add boards
        if (boardList.isNotEmpty()) {
            // The count is updated only when boards are passed; an empty board list keeps the
            // previous value.
            boardCount = boardList.size
            if (items.size > 0) {
                val boardHeader = FlipboardManager.instance.resources.getString(StringRes.smart_magazines_title)
                items.add(HeaderRow(boardHeader))
            }
            boardList.forEach { items.add(BoardTile(it)) }
        }

        adapter.notifyDataSetChanged()
    }
}
