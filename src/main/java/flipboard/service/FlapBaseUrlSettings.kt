/*
 * Chooses the base URL for Flap requests, using a stored override when present and the production
 * URL otherwise. The chooser shows a follow-default entry, saved custom URLs, the known URLs and
 * an add entry. The last entry leads to a text dialog that checks the URL with OkHttp before
 * saving it. Both preferences are written through androidx edit, and removal on null restores the
 * default. The callback runs only when the effective URL differs before and after the change.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import app.feed.setUppercaseTitle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

object FlapBaseUrlSettings {
    /**
     * Exposed as a static getter for Java callers; it reads preferences on each access, so it
     * reflects the latest chooser result.
     */
    @JvmStatic
    val effectiveBaseUrl: String
        get() = baseUrlOverride ?: "https://prod.service.example"

    // Length of "https://", so the cursor lands right after the scheme
    private const val httpsPrefixLength = 8
    private val knownBaseUrls = linkedSetOf(
        "https://prod.service.example",
        "https://dev.service.example",
        "https://staging.service.example"
    )

    /**
     * Holds the saved custom URLs, with their count kept under a separate _size key; setting null
     * removes both keys.
     */
    private var customBaseUrls: MutableSet<String>?
        get() {
            return AppPreferences.sharedPreferences.getStringSet("pref_key_flap_base_url_custom_overrides_set", null)
        }
        set(v) {
            AppPreferences.sharedPreferences.edit {
                if (v == null) {
                    remove("pref_key_flap_base_url_custom_overrides_set")
                    remove("pref_key_flap_base_url_custom_overrides_set_size")
                } else {
                    putStringSet("pref_key_flap_base_url_custom_overrides_set", v)
                    putInt("pref_key_flap_base_url_custom_overrides_set_size", v.size)
                }
            }
        }
    private var baseUrlOverride: String?
        get() = AppPreferences.sharedPreferences.getString("pref_key_flap_base_url_override", null)
        set(v) {
            AppPreferences.sharedPreferences.edit {
                if (v == null) {
                    remove("pref_key_flap_base_url_override")
                } else {
                    putString("pref_key_flap_base_url_override", v)
                }
            }
        }

    fun showBaseUrlChooser(context: Context, onBaseUrlChanged: () -> Unit) {
        val choices = LinkedHashSet<String>().apply {
            // The label carries a newline and the default URL, so it never equals a stored
            // override, and index 0 means no override.
            add("(Follow app default):\nhttps://prod.service.example")
            customBaseUrls?.let { addAll(it) }
            addAll(knownBaseUrls)
            add("(Add custom URL…)")
        }.toTypedArray()
        // A null override checks row 0; an override absent from the list yields -1, so no row is
        // checked.
        var selection = baseUrlOverride?.let { choices.indexOf(it) } ?: 0
        context.let { MaterialAlertDialogBuilder(it) }
            .setUppercaseTitle("Override Flap base URL")
            .setSingleChoiceItems(choices, selection) { dialog, which ->
                selection = which
                // The last entry opens the dialog for entering a custom URL
                if (which == choices.lastIndex) {
                    dialog.dismiss()
                    showCustomBaseUrlDialog(context, onBaseUrlChanged)
                }
            }
            .setPositiveButton(StringRes.ok) { _, _ ->
                val prevBaseUrl = effectiveBaseUrl
                val newOverride = if (selection == 0) {
                    null
                } else {
                    choices.getOrNull(selection)
                }
                baseUrlOverride = newOverride
                val newBaseUrl = effectiveBaseUrl
                // Compares effective URLs rather than overrides: moving from follow-default to the
                // explicit production entry stores an override but leaves the URL the same, so no
                // callback runs.
                if (prevBaseUrl != newBaseUrl) {
                    onBaseUrlChanged()
                }
            }
            .setNegativeButton(StringRes.cancel, null)
            .setNeutralButton("Reset") { _, _ ->
                customBaseUrls = null
                // Reset clears customs and the override; the callback fires only if a non-default
                // URL was in effect.
                val prevBaseUrl = effectiveBaseUrl
                baseUrlOverride = null
                val newBaseUrl = effectiveBaseUrl
                if (prevBaseUrl != newBaseUrl) {
                    onBaseUrlChanged()
                }
            }
            .show()
    }

    private fun showCustomBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val contentView = View.inflate(context, LayoutRes.edit_text_dialog, null)
        val input = contentView.findViewById<EditText>(IdRes.edit_text)
        input.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
        val prefix = "https://" + ".service.example"
        input.setText(prefix, TextView.BufferType.EDITABLE)
        input.setSelection(httpsPrefixLength)
        MaterialAlertDialogBuilder(context)
            .setUppercaseTitle("Enter custom Flap base URL")
            .setView(contentView)
            .setPositiveButton(StringRes.add) { _, _ ->
                val text = input.text.toString().trim()
                // Text that OkHttp cannot parse as an HTTP or HTTPS URL is rejected with a toast,
                // and nothing is saved.
                if (text.toHttpUrlOrNull() == null) {
                    Toast.makeText(context, "Custom Flap base URL is invalid!", Toast.LENGTH_LONG).show()
                } else if (!knownBaseUrls.contains(text)) {
                    customBaseUrls = (customBaseUrls ?: LinkedHashSet()).apply {
                        add(text)
                    }
                }
            }
            .setNegativeButton(StringRes.cancel, null)
            .setOnCancelListener {
                // Only cancelling reopens the chooser; the Add and Cancel buttons just dismiss.
                showBaseUrlChooser(context, onBaseUrlChanged)
            }
            .create()
            .apply {
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
            }

        input.requestFocus()
    }
}
