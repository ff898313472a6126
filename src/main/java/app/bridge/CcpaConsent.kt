/*
 * Decides whether CCPA applies from the device's region or an internal override, shows a
 * two-button notice, stores the resulting US privacy string and emits it on consentBus for waiting
 * ad requests. Either button ends the wait, since pending only means no string is stored. Nothing
 * keeps the notice from showing again on a later screen while the user hasn't chosen.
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
 * The user's choice under the California privacy law (CCPA), kept as the IAB US privacy string
 * ("1" version, notice given, opted out of sale, LSPA covered): "1YNN" after the notice, "1YYN"
 * after opting out. Ads wait for it ([isConsentPending]) and send it along ([getUsPrivacyString]).
 */
object CcpaConsent {
    /** The IAB key apps and ad SDKs read the US privacy string from. */
    private const val KEY_US_PRIVACY = "IABUSPrivacy_String"
    private const val KEY_OVERRIDE = "pref_key_override_enable_ccpa_consent"
    private const val NOTICE_GIVEN = "1YNN"
    private const val OPTED_OUT = "1YYN"

    /** The internal tools' override of whether CCPA applies; saved as the ordinal. */
    enum class OverrideOption(val displayName: String) {
        NO_OVERRIDE("No override"),
        ENABLED("Enabled"),
        DISABLED("Disabled"),
    }

    /** Emits once the user has made (or changed) a choice, so held-back ad requests can go. */
    @JvmField
    val consentBus = ValueSubject<String>()

    private val prefs get() = AppPreferences.sharedPreferences

    /**
     * Stored as a string of the ordinal: "1" means ENABLED, while a missing, non-numeric or
     * out-of-range value means NO_OVERRIDE.
     */
    private val override: OverrideOption
        get() = prefs.getString(KEY_OVERRIDE, null)?.toIntOrNull()
            ?.let { OverrideOption.values().getOrNull(it) } ?: OverrideOption.NO_OVERRIDE

    /** True for users in the US (by the device's region) unless the internal override says otherwise. */
    val ccpaApplies: Boolean
        get() = when (override) {
            OverrideOption.ENABLED -> true
            OverrideOption.DISABLED -> false
            // Uses the default locale's region, so en_US applies and en_GB does not.
            OverrideOption.NO_OVERRIDE -> Locale.getDefault().country == "US"
        }

    val isCcpaEnabled: Boolean
        get() = ccpaApplies

    /** The stored US privacy string; null until the user has seen the notice. */
    fun getUsPrivacyString(): String? = prefs.getString(KEY_US_PRIVACY, null)

    /** Ads wait while CCPA applies and the user has not yet seen the notice. */
    fun isConsentPending(): Boolean = ccpaApplies && getUsPrivacyString() == null

    /** Shows the notice once, on the first screen a user in scope opens. */
    fun tryShowConsentMessage(activity: FlipboardActivity) {
        if (isConsentPending()) {
            showChoice(activity)
        }
    }

    /** Lets the user review and change the choice (Settings). */
    fun tryShowConsentPrivacyManager(activity: FlipboardActivity) {
        if (ccpaApplies) {
            showChoice(activity)
        }
    }

    private fun showChoice(activity: FlipboardActivity) {
        // Not cancelable, so back or an outside tap can't close it; the user must press one of the
        // two buttons.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.ccpa_consent_title)
            .setMessage(R.string.ccpa_consent_message)
            .setPositiveButton(R.string.ccpa_consent_accept) { _, _ -> save(NOTICE_GIVEN) }
            .setNegativeButton(R.string.ccpa_consent_opt_out) { _, _ -> save(OPTED_OUT) }
            .setCancelable(false)
            .create()
        activity.showDialogSafely(dialog)
    }

    private fun save(usPrivacyString: String) {
        // apply updates the in-memory value before the emit, so a listener reading
        // getUsPrivacyString gets the new string.
        prefs.edit().putString(KEY_US_PRIVACY, usPrivacyString).apply()
        consentBus.emit(usPrivacyString)
    }

    /** Forgets the choice (internal tools), so the notice shows again. */
    fun clearCcpaPrefs(context: Context) {
        // Nothing is emitted; where CCPA applies, isConsentPending turns true and the notice shows
        // again.
        prefs.edit().remove(KEY_US_PRIVACY).apply()
    }
}
