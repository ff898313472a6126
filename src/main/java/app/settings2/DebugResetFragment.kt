/*
 * Builds a debug preference screen whose rows each clear a stored flag, so that a one-time hint or
 * education prompt can show again. onCreatePreferences creates five rows and wires each click to a
 * private handler. Each handler resets one of two stores: it removes keys from
 * AppPreferences.sharedPreferences, or it sets an EduPrefs entry back to unseen. Three handlers
 * also confirm the reset with a Snackbar.
 */
package app.settings2

import android.os.Bundle
import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.snackbar.Snackbar
import app.feed.CommSeenStore as EduPrefs
import flipboard.service.AppPreferences

class DebugResetFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        // These rows have no key, so they store no value of their own. Each row's click listener
        // holds all of its behaviour.
        screen.addPreference(
            Preference(context).apply {
                setTitle("Reset Reader View Edu state")
                setOnPreferenceClickListener { preference ->
                    onReaderViewEduReset(preference)
                }
                // No icon is set, so turning this off drops the left indent that would otherwise
                // be kept for one.
                isIconSpaceReserved = false
            },
        )
        screen.addPreference(
            Preference(context).apply {
                setTitle("Reset Paywall Indicator hint state")
                setOnPreferenceClickListener { preference ->
                    onPaywallHintReset(preference)
                }
                isIconSpaceReserved = false
            },
        )
        screen.addPreference(
            Preference(context).apply {
                setTitle("Reset View History EDU")
                setOnPreferenceClickListener { preference ->
                    onViewHistoryEduReset(preference)
                }
                isIconSpaceReserved = false
            },
        )
        screen.addPreference(
            Preference(context).apply {
                setTitle("Reset Personalize EDU")
                setOnPreferenceClickListener { preference ->
                    onPersonalizeEduReset(preference)
                }
                isIconSpaceReserved = false
            },
        )
        screen.addPreference(
            Preference(context).apply {
                setTitle("Reset Search more Topics prompt")
                setOnPreferenceClickListener { preference ->
                    onSearchPromptReset(preference)
                }
                isIconSpaceReserved = false
            },
        )
        // The screen is assigned only after all five rows are added, so it appears complete.
        preferenceScreen = screen
    }

    /**
     * Removing the key, instead of writing false, makes a later read fall back to whatever default
     * its reader uses. Returning true marks the click as handled. This handler shows no Snackbar.
     */
    private fun onReaderViewEduReset(preference: Preference): Boolean {
        AppPreferences.sharedPreferences.edit {
            remove("reader_view_visited")
        }
        return true
    }

    /**
     * Works like the reader view reset but clears the paywall hint key, again with no visible
     * confirmation.
     */
    private fun onPaywallHintReset(preference: Preference): Boolean {
        AppPreferences.sharedPreferences.edit {
            remove("pref_key_auto_show_paywall_indicator_hint")
        }
        return true
    }

    private fun onViewHistoryEduReset(preference: Preference): Boolean {
        // Both keys are removed in one edit block, so they are applied together.
        AppPreferences.sharedPreferences.edit {
            remove("view_history_edu_seen")
            remove("view_history_home_edu_seen")
        }
        // view is null when the fragment has no view; the Snackbar is then skipped, but the reset
        // has already happened.
        view?.let {
            Snackbar.make(it, "View History EDU state cleared!", Snackbar.LENGTH_SHORT).show()
        }
        return true
    }

    private fun onPersonalizeEduReset(preference: Preference): Boolean {
        // Unlike the first three handlers, this resets through EduPrefs.setSeen(..., false) rather
        // than removing a SharedPreferences key.
        EduPrefs.setSeen("personalize_for_you", false)
        view?.let {
            Snackbar.make(it, "Personalize EDU state cleared!", Snackbar.LENGTH_SHORT).show()
        }
        return true
    }

    private fun onSearchPromptReset(preference: Preference): Boolean {
        EduPrefs.setSeen("search_more_topics_tooltip", false)
        view?.let {
            Snackbar.make(it, "Search more topics prompt state cleared", Snackbar.LENGTH_SHORT).show()
        }
        return true
    }
}
