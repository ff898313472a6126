/*
 * Holds the subsection list, the selected position and the selection callback for the bar.
 * SubsectionViewHolder reports taps through selectPosition, which updates the selection and calls
 * the callback. setSubsections replaces all three at once.
 */
package flipboard.space

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink

internal class SubsectionsAdapter : RecyclerView.Adapter<SubsectionViewHolder>() {
    /**
     * Public so ItemSpacingDecoration can find the last index.
     */
    val subsections: MutableList<ValidSectionLink> = mutableListOf()
    private var selectedPosition: Int = RecyclerView.NO_POSITION
    private var onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null

    /**
     * Changing it rebinds every item; new holders take the current value when they are created.
     */
    var showUnderline : Boolean = true
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = subsections.size
    override fun onBindViewHolder(holder: SubsectionViewHolder, position: Int) {
        holder.bind(subsections[position], isSelected = position == selectedPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SubsectionViewHolder(parent, showUnderline, ::selectPosition)

    private fun selectPosition(position: Int) {
        // Tapping the already selected item does nothing and does not call the callback.
        if (selectedPosition != position) {
            val lastSelectedPosition = selectedPosition
            selectedPosition = position
            // Only the old item is refreshed, because the tapped holder has already highlighted
            // itself. With no previous selection, there is nothing to clear.
            if (lastSelectedPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(lastSelectedPosition)
            }
            onSubsectionSelected?.invoke(subsections[position])
        }
    }

    fun setSubsections(
        newSubsectionsList: List<ValidSectionLink>,
        selectedIndex: Int,
        onSubsectionSelected: (ValidSectionLink) -> Unit,
    ) {
        this.onSubsectionSelected = onSubsectionSelected
        // Taken as given; -1 (NO_POSITION) leaves every item unselected.
        selectedPosition = selectedIndex
        subsections.clear()
        subsections += newSubsectionsList
        notifyDataSetChanged()
    }
}
