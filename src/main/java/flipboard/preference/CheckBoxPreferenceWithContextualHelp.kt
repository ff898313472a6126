/*
 * Shows a checkbox preference with a help button in its widget area. Each bind attaches a click
 * listener that opens the FAQ entry named by the publish id given at construction.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import app.feed.HelpshiftManager as HelpshiftHelper
import app.R.id as IdRes
import app.R.layout as LayoutRes

class CheckBoxPreferenceWithContextualHelp(context: Context,
                                           private val helpshiftFaqPublishId: String) :
        CheckBoxPreference(context) {

    init {
        // The widget layout must contain contextHelpButton, or binding finds no view and sets no
        // listener.
        widgetLayoutResource = LayoutRes.checkbox_preference_with_contextual_help
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(IdRes.contextHelpButton)?.setOnClickListener { onHelpClicked(it) }
    }

    /**
     * Only an Activity context can show the FAQ; with any other context the click does nothing.
     */
    private fun onHelpClicked(view: View) {
        (view.context as? Activity)?.let { HelpshiftHelper.showFaq(it, helpshiftFaqPublishId) }
    }
}
