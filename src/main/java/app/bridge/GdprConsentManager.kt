/*
 * Decides whether GDPR applies from the device's region or an internal override, stores the user's
 * accept or decline choice in shared preferences and tells waiting ad requests through consentBus.
 * The prompt shows at most once per process unless forced, while show can be called at any time
 * from Settings. The choice and the TCF string are separate: the choice alone ends the wait, while
 * only the TCF string goes out with ads.
 */
package app.bridge

import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.R
import app.rx.ValueSubject
import flipboard.activities.FlipboardActivity
import flipboard.service.AppPreferences
import java.util.Locale

/**
 * The user's choice under the European privacy law (GDPR). The IAB TCF string a consent platform
 * writes ("IABTCF_TCString") is what ads send along ([iABTCFString]); the user's own choice from the
 * prompt is kept beside it, and ads wait until there is one ([isConsentPending]).
 */
object GdprConsentManager {
    private const val KEY_TCF_STRING = "IABTCF_TCString"
    private const val KEY_CHOICE = "gdpr_consent_choice"
    private const val KEY_OVERRIDE = "pref_key_override_enable_gdpr_consent"
    private const val ACCEPTED = "accepted"
    private const val DECLINED = "declined"

    /** EU/EEA countries, the UK and Switzerland. */
    private val GDPR_COUNTRIES = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT",
        "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"
    )

    /** The internal tools' override of whether GDPR applies; saved as the ordinal. */
    enum class OverrideOption(val displayName: String) {
        NO_OVERRIDE("No override"),
        ENABLED("Enabled"),
        DISABLED("Disabled"),
    }

    /** Emits once the user has made (or changed) a choice, so held-back ad requests can go. */
    @JvmField
    val consentBus = ValueSubject<String>()

    private val prefs get() = AppPreferences.sharedPreferences

    /** Whether the prompt was already shown in this process. */
    private var promptShown = false

    /**
     * Stored as a string of the ordinal: "2" means DISABLED, while a missing, non-numeric or
     * out-of-range value such as "7" means NO_OVERRIDE.
     */
    private val override: OverrideOption
        get() = prefs.getString(KEY_OVERRIDE, null)?.toIntOrNull()
            ?.let { OverrideOption.values().getOrNull(it) } ?: OverrideOption.NO_OVERRIDE

    /** True for users in a GDPR country (by the device's region) unless the internal override says otherwise. */
    fun gdprApplies(): Boolean = when (override) {
        OverrideOption.ENABLED -> true
        OverrideOption.DISABLED -> false
        // The region of the default locale, not the device's location: de_DE gives DE, which
        // applies, and en_US does not.
        OverrideOption.NO_OVERRIDE -> Locale.getDefault().country in GDPR_COUNTRIES
    }

    fun isGdprApplicable(): Boolean = gdprApplies()

    /** The IAB TCF string, null until a consent platform has written one. */
    val iABTCFString: String?
        get() = prefs.getString(KEY_TCF_STRING, null)

    val consentString: String?
        get() = iABTCFString

    /** Ads wait while GDPR applies and the user has not made a choice yet. */
    fun isConsentPending(): Boolean = gdprApplies() && prefs.getString(KEY_CHOICE, null) == null

    /**
     * Shows the prompt when the user still has to choose and it was not shown yet in this process
     * ([force]: even if it was). Returns whether it is shown.
     */
    @JvmOverloads
    fun shouldShowPrompt(activity: FlipboardActivity, force: Boolean = false): Boolean {
        // While a choice is pending, the first call shows the prompt and returns true, and a later
        // call returns false unless force is true; once a choice is saved, nothing shows.
        if (!isConsentPending() || (promptShown && !force)) {
            return false
        }
        promptShown = true
        show(activity)
        return true
    }

    fun showConsentDialogIfNeeded(activity: FlipboardActivity) {
        shouldShowPrompt(activity)
    }

    /** Lets the user make or change the choice (first prompt and Settings). */
    fun show(activity: FlipboardActivity) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.settings_gdpr)
            .setMessage(R.string.privacy_policy)
            .setPositiveButton(R.string.accept) { _, _ -> save(ACCEPTED) }
            .setNegativeButton(R.string.decline) { _, _ -> save(DECLINED) }
            .setCancelable(false)
            .create()
        activity.showDialogSafely(dialog)
    }

    private fun save(choice: String) {
        // apply updates the stored choice in memory before the emit, so a listener calling
        // isConsentPending already sees false.
        prefs.edit().putString(KEY_CHOICE, choice).apply()
        consentBus.emit(choice)
    }

    /** Forgets the choice and the TCF string (internal tools), so the prompt shows again. */
    fun clearGdprPrefs(context: Context) {
        prefs.edit().remove(KEY_CHOICE).remove(KEY_TCF_STRING).apply()
        // Resetting the flag lets the prompt show again in this process; nothing is emitted.
        promptShown = false
    }
}
