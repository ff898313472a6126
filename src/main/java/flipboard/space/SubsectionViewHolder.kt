/*
 * Inflates one subsection title with an underline and colors them as selected or unselected. bind
 * sets them from adapter state. A tap recolors the item at once and reports its position to the
 * adapter, which then unhighlights the previous item.
 */
package flipboard.space

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import app.R.attr as ColorRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.util.getThemeData

internal class SubsectionViewHolder(
    parent: ViewGroup,
    private val showUnderline: Boolean,
    onPositionSelected: (Int) -> Unit,
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.subsections_bar_item, parent, false)
) {
    /**
     * Theme colors are resolved once per holder and reused on every bind.
     */
    private val selectedColor = itemView.context.getThemeData(ColorRes.text_selected)
    private val unselectedColor = itemView.context.getThemeData(ColorRes.text_unselected)

    private val titleText: TextView = itemView.findViewById<TextView>(IdRes.subsections_bar_title_text)
        .apply {
            setOnClickListener {
                // The position is NO_POSITION while the holder is being removed or before layout,
                // and the tap is then ignored.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                // Highlights this item directly, since the adapter only notifies the previously
                // selected one.
                applySelection(true)
                onPositionSelected(position)
            }
        }
    private val underline: View = itemView.findViewById(IdRes.subsections_bar_title_underline)

    private fun applySelection(isSelected: Boolean) {
        titleText.setTextColor(if (isSelected) selectedColor else unselectedColor)
        // INVISIBLE rather than GONE keeps the underline's space, so the title does not shift when
        // selection changes. showUnderline is the value captured when this holder was created.
        underline.visibility = if (showUnderline && isSelected) View.VISIBLE else View.INVISIBLE
    }

    fun bind(subsection: ValidSectionLink, isSelected: Boolean) {
        applySelection(isSelected)
        titleText.text = subsection.title
    }
}
