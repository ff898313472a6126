/*
 * Toggles one related-topic row in an action list. Each tap flips the row view's selected state,
 * restyles the title color and check icon to match, then adds or removes the topic in a selection
 * set shared with the caller.
 */
package flipboard.gui.section

import flipboard.gui.section.SectionItemMenus.RelatedTopic
import android.view.View
import android.widget.TextView
import app.feed.ActionListItemHolder
import app.util.getColorCompat
import app.util.getThemeData
import flipboard.activities.BaseActivity
import app.R.attr as ColorRes
import app.R.color as ColorValueRes

internal class ActionItemToggleAction(
    private val activity: BaseActivity,
    private val selectedItems: MutableSet<RelatedTopic>,
    private val item: RelatedTopic
) : (ActionListItemHolder) -> Unit {
    override fun invoke(actionItemViewHolder: ActionListItemHolder) {
        // The view's isSelected flag is the only toggle state. The new value is read back right
        // away, so the styling and the set membership both follow it.
        actionItemViewHolder.itemView.isSelected = !actionItemViewHolder.itemView.isSelected
        val isItemSelected = actionItemViewHolder.itemView.isSelected
        val titleView: TextView = actionItemViewHolder.titleView
        titleView.setTextColor(
            if (isItemSelected) activity.getColorCompat(ColorValueRes.selected_text_color)
            else activity.getThemeData(ColorRes.unselected_text_color)
        )
        actionItemViewHolder.selectedIconView.visibility = if (isItemSelected) View.VISIBLE else View.INVISIBLE

        if (isItemSelected) {
            selectedItems.add(item)
        } else {
            selectedItems.remove(item)
        }
    }
}
