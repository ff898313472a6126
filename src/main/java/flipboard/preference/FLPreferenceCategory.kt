/*
 * Adds one option to a preference category: when it is set and the title is null or blank, binding
 * zeroes the row's margins.
 */
package flipboard.preference

import android.content.Context
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {
    private var emptyTitleMargins: Boolean = false

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The flag is read only at bind time, so setting it after binding takes effect at the next
        // rebind.
        if (emptyTitleMargins && title.isNullOrBlank()) {
            holder.itemView.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                setMargins(0, 0, 0, 0)
            }
        }
    }

    fun setEmptyTitleMargins(set: Boolean) {
        emptyTitleMargins = set
    }
}
