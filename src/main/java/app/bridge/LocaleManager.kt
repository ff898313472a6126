/*
 * Keeps an optional locale override under the "locale_override" preference key and applies it to
 * contexts, with a picker dialog for changing it. applyLocaleOverride records the system locale
 * and, when an override is stored, makes it the process default and returns a context configured
 * for it. getEffectiveLocale prefers the stored override over that recorded system locale. The
 * picker starts at showLocaleDialog and may go on to showCustomLocaleDialog; its handlers write
 * through setLocaleOverride and call onLocaleOverrideChanged only when the stored value actually
 * changes.
 */
package app.bridge

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import app.R
import app.feed.setUppercaseTitle
import app.util.nullIfBlank
import flipboard.service.AppPreferences
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

object LocaleManager {
    /**
     * These are shown in this order in the picker, and a stored override outside this list gets
     * its own row above them.
     */
    private val supportedLocales = arrayOf(
        "en_US",
        "en_CA",
        "en_UK",
        "en_AU",
        "fr_FR",
        "de_DE",
        "es_ES",
        "it_IT",
        "nl_NL",
        "pt_BR",
        "pt_PT",
        "ja_JP",
        "ko_KR",
        "zh_TW",
        "zh_HK",
        "zh_CN",
    )
    /**
     * Stays "en_US" until applyLocaleOverride runs with saveSystemLocale true.
     */
    var systemLocale = Locale.US.toString()
        private set

    @JvmStatic
    fun getEffectiveLocale(): String {
        return getLocaleOverride() ?: systemLocale
    }

    /**
     * Splits on '_' and uses the first two parts, so "pt_BR" gives language pt and country BR, and
     * any third part is dropped. Values written by the custom dialog always contain '_', because a
     * bare language gets a country added there.
     */
    private fun readLocaleOverride(settingsSharedPrefs: SharedPreferences): Locale? {
        return settingsSharedPrefs.getString("locale_override", null)?.split('_')
            ?.let { (language, country) -> Locale(language, country) }
    }

    /**
     * applyLocaleOverride replaces the default locale with the override, so after it runs this
     * checks the override's language.
     */
    @JvmStatic
    fun isDeviceEnglish(): Boolean {
        return Locale.getDefault().language == Locale.ENGLISH.language
    }

    private fun showCustomLocaleDialog(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val localeEntryView = View.inflate(context, R.layout.locale_entry_view, null)
        val entryEditText = localeEntryView.findViewById<EditText>(R.id.locale_entry_box)
        val localeDialog = MaterialAlertDialogBuilder(context).setUppercaseTitle("Enter custom locale override")
            .setView(localeEntryView)
            .setPositiveButton(R.string.done) { dialog, which ->
                onCustomLocaleEntered(entryEditText, context, onLocaleOverrideChanged, dialog, which)
            }
            .setNegativeButton(
                R.string.back_button
            ) { dialog, which ->
                onLocaleOverrideCancelled(context, onLocaleOverrideChanged, dialog, which)
            }
            .create()
        // The keyboard is asked to show with the dialog, and focus goes to the entry box only
        // after show so typing can start at once.
        localeDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        localeDialog.show()
        entryEditText.requestFocus()
    }

    private fun onCustomLocaleEntered(
        entryEditText: EditText,
        context: Context,
        onLocaleOverrideChanged: () -> Unit,
        dialog: DialogInterface,
        which: Int
    ) {
        // For example, "fr" becomes "fr_FR", while "pt_BR" or "fr_" are kept as typed. A null
        // result reopens the list dialog, and an entry equal to the current override changes
        // nothing and skips the callback.
        val enteredLocale = entryEditText.text.toString().trim().nullIfBlank()
        // A language without a country gets the upper-cased language as its country
        val sanitizedLocale = if (enteredLocale != null) {
            enteredLocale.split("_").let { localeParts ->
                if (localeParts.size == 1) {
                    "${localeParts[0]}_${localeParts[0].uppercase(Locale.ROOT)}"
                } else {
                    enteredLocale
                }
            }
        } else {
            null
        }
        if (sanitizedLocale == null) {
            showLocaleDialog(context, onLocaleOverrideChanged)
        } else if (getLocaleOverride() != sanitizedLocale) {
            setLocaleOverride(sanitizedLocale)
            onLocaleOverrideChanged()
        }
    }

    private fun onLocaleOverrideCancelled(
        context: Context,
        onLocaleOverrideChanged: () -> Unit,
        dialog: DialogInterface,
        which: Int
    ) {
        // The back button returns to the list dialog instead of leaving the picker.
        showLocaleDialog(context, onLocaleOverrideChanged)
    }

    private fun onLocaleItemSelected(
        localeOverrides: List<String>,
        context: Context,
        onLocaleOverrideChanged: () -> Unit,
        dialog: DialogInterface,
        item: Int
    ) {
        // The two bracketed labels are commands, not locales: one opens the custom entry dialog,
        // and the other clears the override, calling back only if one was set. Any other pick is
        // stored if it differs from the current override, and the list dialog is dismissed in
        // every case.
        val newLocale = localeOverrides[item]
        if (newLocale == "(Add custom\u2026)") {
            showCustomLocaleDialog(context, onLocaleOverrideChanged)
        } else if (newLocale == "(Follow system locale)") {
            if (getLocaleOverride() != null) {
                setLocaleOverride(null)
                onLocaleOverrideChanged()
            }
        } else if (getLocaleOverride() != newLocale) {
            setLocaleOverride(newLocale)
            onLocaleOverrideChanged()
        }
        dialog.dismiss()
    }

    @JvmStatic
    fun applyLocaleOverride(
        context: Context,
        sharedPreferences: SharedPreferences,
        saveSystemLocale: Boolean = true
    ): Context {
        // The system locale is read from the incoming configuration before any override is
        // applied; passing false keeps the value recorded by an earlier call. On N and later, the
        // first entry of the locale list is used.
        if (saveSystemLocale) {
            systemLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.resources.configuration.locales[0]
            } else {
                context.resources.configuration.locale
            }.toString()
        }
        // Locale.setDefault changes the JVM-wide default, which isDeviceEnglish then sees. The
        // returned context carries a copy of the configuration with the override set, and the
        // input context comes back unchanged when no override is stored.
        val locale = readLocaleOverride(sharedPreferences)
        return if (locale != null) {
            Locale.setDefault(locale)
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            context.createConfigurationContext(configuration)
        } else {
            context
        }
    }

    fun getLocaleOverride(): String? {
        return AppPreferences.sharedPreferences.getString("locale_override", null)
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences hold the new value at
     * once, so a following getLocaleOverride sees it.
     */
    fun setLocaleOverride(value: String?) {
        AppPreferences.sharedPreferences.edit().apply {
            if (value == null) {
                remove("locale_override")
            } else {
                putString("locale_override", value)
            }
            apply()
        }
    }

    /**
     * Rows are built in order: follow-system, then a stored override not in supportedLocales, then
     * supportedLocales, then add-custom. With no override, row 0 is checked. With "fr_FR" stored,
     * row 5 is checked, after follow-system and four English locales; with "sv_SE" stored, row 1.
     */
    fun showLocaleDialog(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val localeOverride = getLocaleOverride()
        val localeOverrides = ArrayList<String>()
        localeOverrides.add("(Follow system locale)")
        if (localeOverride != null && !supportedLocales.contains(localeOverride)) {
            localeOverrides.add(localeOverride)
        }
        localeOverrides.addAll(supportedLocales)
        localeOverrides.add("(Add custom\u2026)")
        val selected = localeOverride?.let { localeOverrides.indexOf(it) } ?: 0
        val localeDialog = MaterialAlertDialogBuilder(context).setUppercaseTitle("Locale Override")
        localeDialog.setSingleChoiceItems(localeOverrides.toTypedArray<CharSequence>(), selected) { dialog, item ->
            onLocaleItemSelected(
                localeOverrides,
                context,
                onLocaleOverrideChanged,
                dialog,
                item
            )
        }
            .show()
    }
}
