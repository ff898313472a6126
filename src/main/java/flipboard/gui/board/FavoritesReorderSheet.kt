/*
 * Shows a bottom sheet in which the user reorders, removes, restores and personalizes the sections
 * on their home feed. On construction it inflates the content view, subscribes to
 * SectionPermissions change events and loads favorites and opt-outs; both paths feed rebuildItems,
 * which refills the shared items list that the inner ReorderAdapter renders. Dragging moves rows
 * inside items through onMove, and onDragFinished then sends the move to SectionPermissions. Row
 * buttons call SectionPermissions or board actions and rebuild the list from the favorites they
 * return. show() has to run before any row button that dismisses the sheet, because dialog is only
 * assigned there.
 */
package flipboard.gui.board

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.R
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks
import dialogs.ProgressDialogFragment
import kj.ImageLoader
import app.feed.activity
import app.util.bindTo
import app.feed.bindToActivity
import flipboard.activities.BaseActivity
import flipboard.gui.PopupMenuWrapper
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.SectionPermissions
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import reorder.ReorderCallback
import rx.ResultSubscriber
import tracking.UsageTracker
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.util.subscribeOnIo

/**
 * A non-null onItemRemovedDismissListener switches the sheet into a mode with no drag handles and
 * no personalize controls, where a successful removal calls the listener and closes the sheet.
 * navMethod is reported as target_id when the sheet closes and is passed to edit logging.
 */
class FavoritesReorderSheet(
    private val activity: BaseActivity,
    private val navMethod: UsageEvent.MethodEventData,
    private val onItemRemovedDismissListener: (() -> Unit)? = null
) {
    /**
     * Set by any finished drag and by any tap on a row's remove or add button, before any
     * confirmation. It is never reset, and onSheetDismissed reports it as success 1 or 0.
     */
    private var changed = false
    /**
     * Assigned in show(). Button handlers that dismiss it throw if show() was never called.
     */
    private lateinit var dialog: Dialog
    /**
     * Inflated once, so every Rx subscription bound to contentView shares its lifetime.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val countView: TextView = contentView.findViewById(R.id.favorites_reorder_count)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.favorites_reorder_recycler_view)
    /**
     * Rows in display order: the cover section, then favorites, then, if there are opt-outs, a
     * title row followed by the opt-outs. rebuildItems replaces the contents and onMove reorders
     * them in place.
     */
    private val items: MutableList<BoardRow> = mutableListOf()
    private val adapter = ReorderAdapter()
    /**
     * remoteIds of opt-out sections already logged as viewed, so rebinding a recycled row does not
     * log the same section again.
     */
    private val hiddenSectionIds = mutableSetOf<String>()
    private val hasDismissListener = onItemRemovedDismissListener != null
    /**
     * Assigned in init after the adapter exists. Drag handles use it to start a drag on touch.
     */
    private val itemTouchHelper: ItemTouchHelper

    init {
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        // Live changes rebuild the list. Delivery is moved to the main thread because rebuildItems
        // touches adapter and views.
        SectionPermissions.eventBus
            .events()
            .bindTo(contentView)
            .observeOnMainThread()
            .doOnNext { event -> onFavoritesEvent(event) }
            .subscribe(ResultSubscriber())

        // The initial load runs on the IO thread. On error the trace is printed and the list stays
        // empty until a Changed event arrives.
        SectionPermissions.loadFavoritesAndOptOuts()
            .subscribeOnIo()
            .observeOnMainThread()
            .subscribe(object : ResultSubscriber<FavoritesAndOptOuts>() {
                override fun onNext(result: FavoritesAndOptOuts) {
                    rebuildItems(result.favorites, result.optOuts)
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }
            })

        // The adapter is both the data source and the drag listener, so drag callbacks land in
        // ReorderAdapter.
        val reorderCallback = ReorderCallback(adapter, layoutManager, false)
        itemTouchHelper = ItemTouchHelper(reorderCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Only Changed events carry new favorites and opt-outs; other event types are ignored.
     */
    private fun onFavoritesEvent(event: SectionPermissions.Event) {
        if (event is SectionPermissions.Event.Changed) {
            rebuildItems(event.value.favorites, event.value.optOuts)
        }
    }

    /**
     * Logs one edit_home event per dismissal, with success taken from changed and target_id from
     * navMethod.
     */
    private fun onSheetDismissed(di: DialogInterface) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
        usageEvent.set(UsageEvent.CommonEventData.success, if (changed) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.target_id, navMethod)
        usageEvent.submit()
    }

    /**
     * For example, 3 favorites (one of them a dynamic feed) and 2 opt-outs give 1 cover + 3 + 1
     * title + 2 = 7 rows, and the counter shows 2 out of maxFavoritesCount because dynamic feeds
     * are not counted.
     */
    private fun rebuildItems(favorites: List<Section>, optOuts: List<Section>) {
        items.clear()
        // The current user's cover section is always first and is marked as a favorite.
        items.add(BoardRow.SectionRow(FlipboardManager.instance.currentUser.coverSection, true))
        items.addAll(favorites.map { BoardRow.SectionRow(it, true) })
        if (optOuts.isNotEmpty()) {
            items.add(BoardRow.TitleRow(R.string.section_personalize_not_added))
            items.addAll(optOuts.map { BoardRow.SectionRow(it, false) })
        }
        // A full refresh is used because the row count and the positions of the title and opt-out
        // rows can change completely.
        adapter.notifyDataSetChanged()
        countView.text = StringFormatter.format(
            activity.getString(R.string.dynamic_feed_num_personalized_news_brands),
            favorites.count { !it.meta.dynamicFeed },
            FlipboardSettings.config.maxFavoritesCount
        )
    }

    /**
     * Each call builds a new BottomSheetDialog and overwrites dialog, so later dismissals target
     * the most recent sheet.
     */
    fun show() {
        BottomSheetDialog(activity).also {
            it.setContentView(contentView)
            it.setOnDismissListener { di -> onSheetDismissed(di) }
            dialog = it
            it.show()
        }
        // An enter event is logged on every call to show(), separately from the dismissal event.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).also {
            it.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_sheet)
            it.submit()
        }
    }

    /**
     * Reads and moves the outer items list directly and implements ReorderCallback.Listener, so
     * drags are applied to the same list it renders.
     */
    inner class ReorderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ReorderCallback.Listener {

        /**
         * Title rows are never draggable. For section rows, the flag computed in the last bind
         * decides.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            return viewHolder is SectionViewHolder && viewHolder.isReorderable()
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Types are 1 for titles, 2 for favorites and 3 for opt-outs. Types 2 and 3 share
         * SectionViewHolder but are recycled separately.
         */
        override fun getItemViewType(position: Int): Int {
            return when (val item = items[position]) {
                is BoardRow.TitleRow -> 1
                is BoardRow.SectionRow -> {
                    if (item.isFavorite) {
                        2
                    } else {
                        3
                    }
                }
            }
        }

        /**
         * When this runs, onMove has already placed the row at toPosition. Both orders are
         * filtered the same way, so the indices sent refer only to user favorites. Example: items
         * [cover, A, B, C] with A dragged from 1 to 3 become [cover, B, C, A]. Restoring gives
         * [cover, A, B, C]. A is index 0 in the filtered previous list and index 2 in the current
         * one, so moveFavorite(0, 2) is called.
         */
        override fun onDragFinished(
            fromPosition: Int,
            fromHolder: RecyclerView.ViewHolder,
            toPosition: Int,
            toHolder: RecyclerView.ViewHolder
        ) {
            changed = true
            val fragment = ProgressDialogFragment().also {
                it.setMessage(R.string.loading)
            }
            fragment.show(activity, "reordering")
            // Positions are passed as indices within the reorderable favorites only
            val userFavorites = items.filterIsInstance<BoardRow.SectionRow>()
                .filterNot { it.section.meta.dynamicFeed || it.section.isCoverStoriesFeed }
            // Taken from toPosition because onMove has already moved the dragged row there.
            val draggedRow = items[toPosition]
            // removeAt runs first as the argument, then add puts the row back at fromPosition,
            // which rebuilds the order as it was before the drag.
            val previousFavorites = items.toMutableList().apply { add(fromPosition, removeAt(toPosition)) }
                .filterIsInstance<BoardRow.SectionRow>()
                .filterNot { it.section.meta.dynamicFeed || it.section.isCoverStoriesFeed }
            // Success needs no handler here. The progress dialog closes in doFinally either way,
            // and a failure only prints the trace and shows an alert.
            SectionPermissions.moveFavorite(
                previousFavorites.indexOf(draggedRow),
                userFavorites.indexOf(draggedRow)
            ).subscribeOnIo()
                .observeOnMainThread()
                .doFinally {
                    fragment.dismiss()
                }
                .bindToActivity(activity)
                .subscribe(object : ResultSubscriber<FavoritesAndOptOuts>() {

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        AlertDialogFragment().also {
                            it.setTitle(R.string.error_title)
                            it.setMessage(R.string.cannot_reorder_favorites)
                        }.show(activity, "error")
                    }
                })
        }

        override fun onDragStarted(position: Int) {

        }

        /**
         * Called for each step of a drag, so from and to are adjacent moves. The list and the
         * adapter notification stay in step.
         */
        override fun onMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val from = draggedViewHolder.bindingAdapterPosition
            val to = targetViewHolder.bindingAdapterPosition
            items.add(to, items.removeAt(from))
            notifyItemMoved(from, to)
        }

        /**
         * If the holder type and the row type do not match, nothing is bound.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            when {
                holder is SectionViewHolder && item is BoardRow.SectionRow -> {
                    holder.bind(item.section, item.isFavorite)
                }
                holder is HeaderViewHolder && item is BoardRow.TitleRow -> {
                    holder.textView.setText(item.titleRes)
                }
            }
        }

        /**
         * Any type other than 1 produces a section row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                1 -> HeaderViewHolder(parent)
                else -> SectionViewHolder(parent)
            }
        }

        private inner class SectionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(FavoritesReorderItemView(parent.context)) {

            private val reorderItemView: FavoritesReorderItemView = itemView as FavoritesReorderItemView
            /**
             * Recomputed in every bind, because holders are recycled between rows.
             */
            private var reorderable: Boolean = true

            init {
                val height = itemView.context.resources.getDimensionPixelOffset(R.dimen.drawer_item_height)
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            }

            fun bind(section: Section, favorite: Boolean) {
                // Only opt-out rows are logged as hidden-section views, once per remoteId for the
                // life of the sheet.
                if (!favorite && !hiddenSectionIds.contains(section.remoteId)) {
                    hiddenSectionIds.add(section.remoteId)
                    val usageEvent = UsageTracker.createEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.display_item, section)
                    usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hidden_section_viewed)
                    usageEvent.submit()
                }
                // Only ordinary favorites can be dragged: not the cover stories feed, not dynamic
                // feeds, and never when a dismiss listener is set.
                reorderable = !section.isCoverStoriesFeed && !section.meta.dynamicFeed && favorite && !hasDismissListener
                reorderItemView.removeButton.visibility = if (!section.isCoverStoriesFeed) View.VISIBLE else View.GONE
                // INVISIBLE keeps the handle's space so rows stay aligned. In dismiss-listener
                // mode the handle is removed entirely.
                reorderItemView.reorderHandleView.visibility = when {
                    reorderable -> View.VISIBLE
                    hasDismissListener -> View.GONE
                    else -> View.INVISIBLE
                }
                val isPersonalized = section.canPersonalize() && !section.isBoardWithoutRoot && !hasDismissListener
                reorderItemView.titleIconView.visibility = if (isPersonalized) View.VISIBLE else View.GONE
                reorderItemView.personalizeButton.visibility = if (isPersonalized) View.VISIBLE else View.GONE
                if (favorite) {
                    reorderItemView.removeButton.setImageResource(R.drawable.ui_kit_trash_dark)
                } else {
                    reorderItemView.removeButton.setImageResource(R.drawable.ui_kit_plus_dark)
                }
                // The today feed is titled by its authorName rather than its displayTitle.
                reorderItemView.titleTextView.text =
                    if (section.isTodayFeed) {
                        section.authorName
                    } else {
                        section.displayTitle
                    }
                // Without a TOC image, the configured default magazine image is loaded instead.
                val image: Image? = section.tocItem?.availableImage
                if (image != null) {
                    ImageLoader.with(activity)
                        .loadImage(image)
                        .centerCrop()
                        .into(reorderItemView.itemImageView)
                } else {
                    ImageLoader.with(activity)
                        .loadUrl(FlipboardSettings.config.defaultMagazineImageURLString)
                        .centerCrop()
                        .into(reorderItemView.itemImageView)
                }
                // The sheet closes before the customize screen opens.
                reorderItemView.personalizeButton.setOnClickListener {
                    dialog.dismiss()
                    BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.personalize, "edit_home")
                }
                // Favorites: a dynamic feed offers "hide forever", a board with a root offers
                // remove or delete, and any other favorite goes straight to the remove
                // confirmation. Opt-outs: only dynamic feeds are unhidden. Other opt-outs only set
                // changed.
                reorderItemView.removeButton.setOnClickListener {
                    changed = true
                    if (favorite) {
                        if (section.meta.dynamicFeed) {
                            val usageEvent = UsageTracker.createEvent(
                                UsageEvent.EventCategory.general,
                                UsageEvent.EventAction.enter,
                                section
                            )
                            usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_alert)
                            usageEvent.submit()
                            PopupMenuWrapper(activity, it).apply {
                                addItemWithId(R.string.hide_this_board_forever) {
                                    activity.createProgressBuilder()
                                        .show()
                                    // The result is discarded and the list is not rebuilt here.
                                    // The progress dialog closes in doFinally on success or error.
                                    SectionPermissions.hideDynamicFeed(section).observeOnMainThread().bindTo(contentView)
                                        .doFinally {
                                            activity.dismissProgressDialog()
                                        }.subscribe(ResultSubscriber())
                                    val tapUsageEvent = UsageTracker.createEvent(
                                        UsageEvent.EventCategory.general,
                                        UsageEvent.EventAction.tap_action,
                                        section
                                    )
                                    tapUsageEvent.set(
                                        UsageEvent.CommonEventData.type,
                                        UsageEvent.EventDataType.dynamic_home_feed_hide_forever_confirm
                                    )
                                    tapUsageEvent.submit()
                                }
                                show()
                            }
                        } else if (section.isBoard && !section.isBoardWithoutRoot) {
                            PopupMenuWrapper(activity, it).apply {
                                addItem(activity.getString(R.string.action_sheet_remove_from_home)) {
                                    showRemoveSheet(section)
                                }
                                addItem(activity.getString(R.string.action_sheet_delete_section)) {
                                    // Once the board is deleted, the callback rebuilds the list
                                    // from the new favorites and opt-outs and, in dismiss-listener
                                    // mode, closes the sheet.
                                    BoardSectionActions.confirmDeleteBoard(
                                        section,
                                        activity,
                                        section.boardRemoteId,
                                        navMethod,
                                        "edit_home"
                                    ) { newFavorites: List<Section>, newOptOuts: List<Section> ->
                                        rebuildItems(newFavorites, newOptOuts)
                                        if (hasDismissListener) {
                                            onItemRemovedDismissListener?.invoke()
                                            dialog.dismiss()
                                        }
                                    }
                                }
                                show()
                            }
                        } else {
                            showRemoveSheet(section)
                        }
                    } else {
                        if (section.meta.dynamicFeed) {
                            val usageEvent = UsageTracker.createEvent(
                                UsageEvent.EventCategory.general,
                                UsageEvent.EventAction.tap_action,
                                section
                            )
                            usageEvent.set(
                                UsageEvent.CommonEventData.type,
                                UsageEvent.EventDataType.dynamic_home_feed_unhide
                            )
                            usageEvent.submit()
                            activity.createProgressBuilder()
                                .show()
                            // Unhiding starts right away with no confirmation, and the progress
                            // dialog closes when the call ends.
                            SectionPermissions.unhideDynamicFeed(section).observeOnMainThread().bindTo(contentView)
                                .doFinally {
                                    activity.dismissProgressDialog()
                                }.subscribe(ResultSubscriber())
                        }
                    }
                }
                // A drag starts as soon as the handle is pressed. Returning false does not consume
                // the touch.
                reorderItemView.reorderHandleView.setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(this)
                    }
                    false
                }
            }

            fun isReorderable() = reorderable

            /**
             * Asks for confirmation, then removes the section from home. The edit is logged with 1
             * on success, followed by a rebuild, or with 0 on error.
             */
            fun showRemoveSheet(section: Section) {
                AlertDialogFragment().also {
                    it.setTitleText(itemView.activity.resources.getString(R.string.action_sheet_remove_from_home))
                    it.setPositiveText(R.string.remove_upsell_ok_button)
                    it.setNegativeText(R.string.custom_tab_cancel)
                    it.setCallbacks(object : DialogCallbacks() {
                        override fun onPositiveClick(dialog: DialogFragment) {
                            SectionPermissions
                                .removeFromHome(section, "carousel")
                                .subscribeOnIo()
                                .observeOnMainThread()
                                .bindToActivity(itemView.activity)
                                .doOnNext { (favorites, optOuts) ->
                                    MagazineSectionActions.logSectionEdit(
                                        section,
                                        UsageEvent.EventDataType.remove_from_home,
                                        navMethod,
                                        "edit_home",
                                        1
                                    )
                                    rebuildItems(favorites, optOuts)
                                    if (hasDismissListener) {
                                        onItemRemovedDismissListener?.invoke()
                                        // Qualified because the onPositiveClick parameter named
                                        // dialog shadows the sheet's field.
                                        this@FavoritesReorderSheet.dialog.dismiss()
                                    }
                                }
                                .doOnError { _ ->
                                    MagazineSectionActions.logSectionEdit(
                                        section,
                                        UsageEvent.EventDataType.remove_from_home,
                                        navMethod,
                                        "edit_home",
                                        0
                                    )
                                }
                                .subscribe(ResultSubscriber())

                        }
                    })
                }.show(itemView.activity, "remove_from_home")
            }
        }

        /**
         * The inflated layout's root must be a TextView, or the cast below throws.
         */
        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.board_group_header_horizontal, parent, false)
        ) {
            val textView: TextView = itemView as TextView
        }
    }
}

/**
 * Private wrappers used by showRemoveSheet that forward to AlertDialogFragment's own setters.
 */
private fun AlertDialogFragment.setTitleText(title: CharSequence?) = setTitle(title)

private fun AlertDialogFragment.setPositiveText(textRes: Int) = setPositiveButtonRes(textRes)

private fun AlertDialogFragment.setNegativeText(textRes: Int) = setNegativeButtonRes(textRes)
