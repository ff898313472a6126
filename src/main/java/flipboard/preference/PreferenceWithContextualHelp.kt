/*
 * Works like the checkbox variant for a plain preference: the widget layout adds a help button,
 * and each bind wires it to open the FAQ entry for the stored publish id.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.feed.HelpshiftManager as HelpshiftHelper
import app.R.id as IdRes
import app.R.layout as LayoutRes

class PreferenceWithContextualHelp(context: Context,
                                   private val helpshiftFaqPublishId: String) :
        Preference(context) {

    init {
        // The layout must contain contextHelpButton; otherwise the safe call skips wiring the
        // listener.
        widgetLayoutResource = LayoutRes.preference_with_contextual_help
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(IdRes.contextHelpButton)?.setOnClickListener { onHelpClicked(it) }
    }

    /**
     * A context that is not an Activity leaves the click without effect.
     */
    private fun onHelpClicked(view: View) {
        (view.context as? Activity)?.let { HelpshiftHelper.showFaq(it, helpshiftFaqPublishId) }
    }
}
