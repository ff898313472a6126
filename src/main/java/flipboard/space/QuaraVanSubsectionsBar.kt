/*
 * Hosts a RecyclerView of subsection titles whose list and selection live in SubsectionsAdapter.
 * ItemSpacingDecoration reads that same adapter's list to pad the first and last items.
 * bindSubsections hands the list, selected index and callback to the adapter, then restores the
 * layout manager's scroll state from a holder. onDetachedFromWindow writes the current state back
 * into that same holder, so reusing the holder across binds carries the scroll position over.
 * Touch dispatch and visibility toggles are handled on the bar itself.
 */
package flipboard.space

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import app.R.attr as ColorRes
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import quaravan.QuaraVanView
import app.util.getThemeData

/**
 * A bar of tabs that lets users switch between the subsections of a topic.
 */
class QuaraVanSubsectionsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ConstraintLayout(context, attrs) {
    private val adapter = SubsectionsAdapter()
    private lateinit var recyclerViewDivider: View
    private lateinit var recyclerView: RecyclerView
    var isBarVisible: Boolean = false
        private set
    /**
     * Holder given to the last bindSubsections call, kept so that detaching can write the layout
     * state back into it.
     */
    private var savedLayoutState: QuaraVanView.ParcelableHolder? = null

    init {
        LayoutInflater.from(context).inflate(LayoutRes.subsections_bar, this)
        setBackgroundColor(context.getThemeData(ColorRes.background))

        recyclerViewDivider = findViewById(IdRes.subsections_bar_divider)
        recyclerView = findViewById<RecyclerView>(IdRes.subsections_bar_recycler_view).apply {
            this.adapter = this@QuaraVanSubsectionsBar.adapter
            // Added after the adapter is set; on each layout pass the decoration reads the bar's
            // adapter list to find the last index.
            val itemSpacing = ItemSpacingDecoration(this, bar = this@QuaraVanSubsectionsBar)
            addItemDecoration(itemSpacing)
        }
        isBarVisible = true
    }

    fun bindSubsections(
        subsections: List<ValidSectionLink>,
        selectedSubsectionId: String?,
        savedState: QuaraVanView.ParcelableHolder?,
        onUserSelectedSubsection: (ValidSectionLink) -> Unit,
    ) {
        // indexOfFirst yields -1 when no sectionId matches, which equals RecyclerView.NO_POSITION,
        // so the adapter then highlights nothing.
        val selectedIndex = subsections.indexOfFirst { it.sectionId == selectedSubsectionId }
        adapter.setSubsections(subsections, selectedIndex, onUserSelectedSubsection)

        // set initial saved layout state if we can
        savedLayoutState = savedState
        // Only a holder with non-null state restores anything. A null holder or empty state leaves
        // the scroll untouched, though a non-null holder is still kept for saving on detach.
        savedState
            ?.let { savedLayoutState ->
                savedLayoutState
                    .state
                    ?.let { layoutState ->
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                        layoutManager.onRestoreInstanceState(layoutState)
                    }
            }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the first touch of each gesture makes the activity call. The event is still passed
        // on unchanged, so children receive it as usual.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            (context as? FlipboardActivity)
                ?.setRotationState(false, true)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        // Writes into the caller's holder object, so a later bindSubsections with the same holder
        // restores this scroll position. With no holder, nothing is saved.
        savedLayoutState?.let {
            it.state = recyclerView.layoutManager?.onSaveInstanceState()
        }
        super.onDetachedFromWindow()
    }

    fun setShowUnderline(showUnderline: Boolean) {
        adapter.showUnderline = showUnderline
    }

    fun setSubsectionBarVisible(visible: Boolean) {
        recyclerView.isVisible = visible
        recyclerViewDivider.isVisible = visible
        isBarVisible = visible
        // Hides the whole bar as well, not just its list and divider.
        isVisible = isBarVisible
    }

    /**
     * Adds extra spacing before the first item and after the last one.
     */
    private class ItemSpacingDecoration(
        view: RecyclerView,
        private val bar: QuaraVanSubsectionsBar,
    ) : RecyclerView.ItemDecoration() {

        /**
         * Integer half of item_spacing; for example, 15 px gives 7.
         */
        private val halfSpacing: Int =
            view.resources.getDimensionPixelSize(DimenRes.item_spacing) / 2

        /**
         * Edge spacing less the half spacing. With edge_spacing 20 px and item_spacing 16 px, this
         * is 20 - 8 = 12 px.
         */
        private val edgeSpacing: Int =
            view.resources.getDimensionPixelSize(DimenRes.edge_spacing) - halfSpacing

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val itemPosition = parent.getChildAdapterPosition(view)
            // Only the first item gets a left offset and only the last gets a right one. Other
            // items keep the zeroed rect RecyclerView passes in. The 0 branch is checked first, so
            // a single item gets only the left offset.
            when (itemPosition) {
                0 -> outRect.set(edgeSpacing, 0, 0, 0)
                bar.adapter.subsections.lastIndex -> outRect.set(0, 0, edgeSpacing, 0)
            }
        }
    }
}
