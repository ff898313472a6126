/*
 * Stores developer overrides for ad requests in the global shared preferences and offers dialogs
 * to edit them: an ad override string, an order override and the base URL. Each getter reads
 * preferences on every access, so a value saved by a save method shows up on the next read.
 * Picking the last entry in the base URL list opens the custom URL dialog, and dismissing that
 * dialog reopens the list, which then includes any URL just added.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.feed.setUppercaseTitle
import app.util.nullIfBlank
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.R

object AdSettings {
    private const val prefixLength = 8

    /**
     * Uses the stored override when present and the default otherwise, so the list dialog can
     * compare the value before and after saving.
     */
    @JvmStatic
    val baseUrl: String
        get() = baseUrlOverride ?: defaultBaseUrl

    @JvmStatic
    val defaultBaseUrl: String = "https://ad.newsapp.example"

    /**
     * Known URLs always listed by the base URL dialog and never stored as custom ones; insertion
     * order puts the default first.
     */
    private val knownBaseUrls: LinkedHashSet<String> = linkedSetOf(
        defaultBaseUrl,
        "https://ad-beta.newsapp.example"
    )

    val adOverride: String?
        get() = globalSharedPrefs.getString("ad_override", null)

    val orderOverride: String?
        get() = globalSharedPrefs.getString("order_override", null)

    /** The ad override ids (comma-separated) Flint is asked for, as [adOverride]. */
    val override: String?
        get() = adOverride

    /** The locale ads are targeted at: the app's effective locale. */
    fun getAdTargetingLocale(): String = app.bridge.LocaleManager.getEffectiveLocale()

    private val customBaseUrls: MutableSet<String>?
        get() = globalSharedPrefs.getStringSet("pref_key_flint_base_url_custom_overrides_set", null)

    private val baseUrlOverride: String?
        get() = globalSharedPrefs.getString("pref_key_flint_base_url_override", null)

    /**
     * Null removes both the set and its stored count; otherwise both are written together, so the
     * count matches the set.
     */
    private fun saveCustomBaseUrls(baseUrls: MutableSet<String>?) {
        val editor = globalSharedPrefs.edit()
        if (baseUrls == null) {
            editor.remove("pref_key_flint_base_url_custom_overrides_set")
            editor.remove("pref_key_flint_base_url_custom_overrides_set_size")
        } else {
            editor.putStringSet("pref_key_flint_base_url_custom_overrides_set", baseUrls)
            editor.putInt("pref_key_flint_base_url_custom_overrides_set_size", baseUrls.size)
        }
        editor.apply()
    }

    private fun saveBaseUrlOverride(baseUrlOverride: String?) {
        val editor = globalSharedPrefs.edit()
        if (baseUrlOverride == null) {
            editor.remove("pref_key_flint_base_url_override")
        } else {
            editor.putString("pref_key_flint_base_url_override", baseUrlOverride)
        }
        editor.apply()
    }

    fun saveAdOverride(adOverride: String?) {
        val editor = globalSharedPrefs.edit()
        if (adOverride == null) {
            editor.remove("ad_override")
        } else {
            editor.putString("ad_override", adOverride)
        }
        editor.apply()
    }

    fun saveOrderOverride(adOverride: String?) {
        val editor = globalSharedPrefs.edit()
        if (adOverride == null) {
            editor.remove("order_override")
        } else {
            editor.putString("order_override", adOverride)
        }
        editor.apply()
    }

    private fun showCustomBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val customUrlView = View.inflate(context, R.layout.dogfood_project_id, null)
        val customSegmentView: EditText = customUrlView.findViewById(R.id.dogfood_segment)
        customSegmentView.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
        customSegmentView.setText("https://${""}.newsapp.example", TextView.BufferType.EDITABLE)
        customSegmentView.setSelection(prefixLength) // Position cursor at segment
        // Any dismissal, whether OK, Cancel or back, reopens the list dialog with the same
        // callback. A newly saved URL is not applied until it is chosen there and Done is pressed.
        val dialog = MaterialAlertDialogBuilder(context)
                .setUppercaseTitle("Enter custom Flint base URL")
                .setView(customUrlView)
                .setPositiveButton(R.string.ok) { _, _ ->
                    // Save value if valid
                    val newValue = customSegmentView.text.toString().trim()
                    // The text is rejected when OkHttp cannot parse it as an http or https URL,
                    // for example when it has no scheme; only the toast is shown.
                    if (newValue.toHttpUrlOrNull() == null) {
                        Toast.makeText(context, "Custom Flint base URL is invalid!", Toast.LENGTH_LONG).show()
                    } else if (!knownBaseUrls.contains(newValue)) {
                        customBaseUrls?.let { urls->
                            urls.add(newValue)
                            saveCustomBaseUrls(urls)
                        } ?: run {
                            val set = mutableSetOf<String>()
                            set.add(newValue)
                            saveCustomBaseUrls(set)
                        }
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener {
                    // Return to other urls
                    showBaseUrlDialog(context, onBaseUrlChanged)
                }
                .create()
        // Asks for the keyboard once the window has focus; the field requests focus only after
        // show().
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        customSegmentView.requestFocus()
    }

    fun showOrderOverrideDialog(context: Context, onOrderOverrideChanged: () -> Unit) {
        val inputView = View.inflate(context, R.layout.dogfood_project_id, null)
        val inputTextView: EditText = inputView.findViewById(R.id.dogfood_segment)
        // Only the order override restricts input to numbers; the ad override dialog sets no input
        // type.
        inputTextView.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        // The stored value is prefilled and selected, so typing replaces it; null leaves the field
        // empty.
        inputTextView.setText(orderOverride)
        inputTextView.selectAll()
        val dialog = MaterialAlertDialogBuilder(context)
            .setUppercaseTitle("Enter order override")
            .setView(inputView)
            .setPositiveButton(R.string.save) { _, _ ->
                // Save value
                val newValue = inputTextView.text.toString().trim().nullIfBlank()
                // Unchanged text neither writes nor fires the callback.
                if (orderOverride != newValue) {
                    saveOrderOverride(newValue)
                    onOrderOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.reset) { _, _ ->
                saveOrderOverride(null)
                // Reset removes the key and calls the callback even when nothing was stored.
                onOrderOverrideChanged()
            }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        inputTextView.requestFocus()
    }

    fun showAdOverrideDialog(context: Context, onAdOverrideChanged: () -> Unit) {
        val inputView = View.inflate(context, R.layout.dogfood_project_id, null)
        val inputTextView: EditText = inputView.findViewById(R.id.dogfood_segment)
        inputTextView.setText(adOverride)
        inputTextView.selectAll()
        val dialog = MaterialAlertDialogBuilder(context)
            .setUppercaseTitle("Enter ad override")
            .setView(inputView)
            .setPositiveButton(R.string.save) { _, _ ->
                // Save value
                val newValue = inputTextView.text.toString().trim().nullIfBlank()
                if (adOverride != newValue) {
                    saveAdOverride(newValue)
                    onAdOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.reset) { _, _ ->
                saveAdOverride(null)
                onAdOverrideChanged()
            }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        inputTextView.requestFocus()
    }

    fun showBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // A LinkedHashSet keeps this order and drops duplicates: the follow-default label at 0,
        // then custom URLs, then known URLs, then the add entry. With no custom URLs the list has
        // four entries, and lastIndex is 3.
        val urlList = mutableSetOf<String>()
        urlList.add("(Follow app default):\n$defaultBaseUrl")
        customBaseUrls?.let { urlList.addAll(it) }
        urlList.addAll(knownBaseUrls)
        urlList.add("(Add custom URL\u2026)")
        val urls = urlList.toTypedArray()
        // An override not found in the list gives -1 here.
        var selected = if (baseUrlOverride != null) urls.indexOf(baseUrlOverride) else 0
        MaterialAlertDialogBuilder(context)
            .setUppercaseTitle("Override Flint base URL")
            .setSingleChoiceItems(urls, selected) { dialog, which ->
                selected = which
                // The last entry is an action, not a choice; this dialog closes before the custom
                // dialog opens.
                if (selected == urls.lastIndex) {
                    dialog.dismiss()
                    showCustomBaseUrlDialog(context, onBaseUrlChanged)
                }
            }
            .setPositiveButton(R.string.done) { _, _ ->
                // Save value
                val oldBaseUrl = AdSettings.baseUrl
                // Index 0 clears the override. Choosing the default URL entry stores an override
                // equal to the default, so baseUrl is unchanged and the callback does not fire.
                saveBaseUrlOverride(if (selected == 0) null else urls.getOrNull(selected))
                if (oldBaseUrl != AdSettings.baseUrl) {
                    onBaseUrlChanged()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton("Reset") { _, _ ->
                saveCustomBaseUrls(null)
                val oldBaseUrl = AdSettings.baseUrl
                saveBaseUrlOverride(null)
                if (oldBaseUrl != AdSettings.baseUrl) {
                    onBaseUrlChanged()
                }
            }
            .show()
    }
}
