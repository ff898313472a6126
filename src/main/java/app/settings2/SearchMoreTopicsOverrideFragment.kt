/*
 * Builds a single list preference in the flipboard_settings file. It stores one of four fixed
 * override values under pref_key_search_more_topics_override, with "0" as the default.
 */
package app.settings2

import android.os.Bundle

import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

class SearchMoreTopicsOverrideFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val bitsHelper = ListPreference(context).apply {
            setKey("pref_key_search_more_topics_override")
            setTitle("Override no dynamic sections test (739)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override no dynamic sections test (739)")
            setEntries(arrayOf("No Override", "Hint Only", "Title change only", "Both Hint and Title change"))
            // Each value pairs by position with the label above it, and the summary shows the
            // label of the stored value.
            setEntryValues(arrayOf("0", "3", "4", "5"))
            // "0" pairs with No Override, which applies until a choice is stored.
            setDefaultValue("0")
            setIconSpaceReserved(false)
        }
        screen.addPreference(bitsHelper)


        setPreferenceScreen(screen)
    }
}
