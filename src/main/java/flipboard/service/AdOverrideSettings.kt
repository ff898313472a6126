/*
 * Stores three developer ad overrides in the app's shared preferences and offers Material dialogs
 * to edit them: a free-text pre-roll ad unit ID, a numeric FLCPM value and a GAM ad unit ID picked
 * from a list. Each override is a nullable property whose setter removes its preference key on
 * null, so reading it back yields null. The GAM chooser lists a no-override entry, any saved
 * custom IDs, the fixed test IDs and an add entry. Picking the last entry closes the chooser and
 * opens a text dialog that appends to the custom set. Callers pass a callback that runs after an
 * edit changes or clears a value.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.edit
import app.feed.setUppercaseTitle
import app.util.nullIfBlank
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

object AdOverrideSettings {
    /**
     * Holds 48 fixed test IDs, 32 generated celtra entries followed by 16 listed ones; adding a
     * set to a list gives a List, and the custom-ID dialog refuses to store any string already in
     * it.
     */
    private val testUnitIds = (1..32).map { "/YOUR_NETWORK_CODE/testing/celtra/celtra$it" } +
        linkedSetOf(
            "/YOUR_NETWORK_CODE/testing/InMobi_Android_Test",
            "/YOUR_NETWORK_CODE/testing/facebook_testing",
            "/YOUR_NETWORK_CODE/testing/in_feed_video_optional",
            "/YOUR_NETWORK_CODE/testing/display_300_250",
            "/YOUR_NETWORK_CODE/testing/display_300_600",
            "/YOUR_NETWORK_CODE/testing/constructed_native",
            "/YOUR_NETWORK_CODE/adx_native_test",
            "/YOUR_NETWORK_CODE/testing/static_fsa",
            "/YOUR_NETWORK_CODE/testing/static_fsa_multilink",
            "/YOUR_NETWORK_CODE/testing/cinemaloop_vertical",
            "/YOUR_NETWORK_CODE/testing/cinemaloop_horizontal",
            "/6499/example/native",
            "/6499/example/native-video",
            "/6499/example/native-backfill",
            "/YOUR_NETWORK_CODE/testing/custom_template",
            "/YOUR_NETWORK_CODE/testing/troubleshoot/collection"
        )
    var prerollAdOverride: String?
        get() {
            return AppPreferences.sharedPreferences.getString("pref_key_preroll_ad_unit_id_override", null)
        }
        set(newPrerollAdOverride) {
            // The androidx edit block applies its changes when the block ends, and the in-memory
            // value updates at once, so the getter sees the new value straight away.
            AppPreferences.sharedPreferences.edit {
                if (newPrerollAdOverride == null) {
                    remove("pref_key_preroll_ad_unit_id_override")
                } else {
                    putString("pref_key_preroll_ad_unit_id_override", newPrerollAdOverride)
                }
            }
        }

    fun showPrerollAdOverrideDialog(context: Context, onPrerollAdOverrideChanged: () -> Unit) {
        // Every text dialog in this file inflates the same one-field layout and looks up its
        // EditText by the same ID.
        val contentView = View.inflate(context, LayoutRes.edit_text_dialog, null)
        val input = contentView.findViewById<EditText>(IdRes.edit_text)
        input.setText(prerollAdOverride)
        // Selecting the current value lets typing replace it in one go.
        input.selectAll()
        MaterialAlertDialogBuilder(context)
            .setUppercaseTitle("Enter pre-roll ad override")
            .setView(contentView)
            .setPositiveButton(StringRes.save) { _, _ ->
                val text = input.text.toString().trim().nullIfBlank()
                // Trimming and nullIfBlank run first, so saving whitespace-only text clears the
                // override; the callback runs only when the stored value actually differs.
                if (prerollAdOverride != text) {
                    prerollAdOverride = text
                    onPrerollAdOverrideChanged()
                }
            }
            .setNegativeButton(StringRes.cancel, null)
            .setNeutralButton(StringRes.clear) { _, _ ->
                prerollAdOverride = null
                // Clear always reports a change, even when no override was stored.
                onPrerollAdOverrideChanged()
            }
            .create()
            .apply {
                // Asks for the soft keyboard to appear as soon as the dialog window takes focus.
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
            }

        // Focus is requested after show so the caret sits in the field while the keyboard opens.
        input.requestFocus()
    }

    var flcpmOverride: String?
        get() {
            return AppPreferences.sharedPreferences.getString("pref_key_flcpm_override", null)
        }
        set(newPrerollAdOverride) {
            AppPreferences.sharedPreferences.edit {
                if (newPrerollAdOverride == null) {
                    remove("pref_key_flcpm_override")
                } else {
                    putString("pref_key_flcpm_override", newPrerollAdOverride)
                }
            }
        }

    fun showFlcpmOverrideDialog(context: Context, onFlcpmOverrideChanged: () -> Unit) {
        val contentView = View.inflate(context, LayoutRes.edit_text_dialog, null)
        val input = contentView.findViewById<EditText>(IdRes.edit_text)
        // Only asks the keyboard for digits; the value is still stored and compared as a string.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        input.setText(flcpmOverride)
        input.selectAll()
        MaterialAlertDialogBuilder(context)
            .setUppercaseTitle("Enter FLCPM override")
            .setView(contentView)
            .setPositiveButton(StringRes.save) { _, _ ->
                val text = input.text.toString().trim().nullIfBlank()
                // Follows the same rule as the pre-roll dialog: whitespace-only input becomes
                // null, and unchanged input fires no callback.
                if (flcpmOverride != text) {
                    flcpmOverride = text
                    onFlcpmOverrideChanged()
                }
            }
            .setNegativeButton(StringRes.cancel, null)
            .setNeutralButton(StringRes.clear) { _, _ ->
                flcpmOverride = null
                onFlcpmOverrideChanged()
            }
            .create()
            .apply {
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
            }

        input.requestFocus()
    }

    /**
     * Holds the custom IDs the user typed; each write also stores the set's size under a separate
     * _size key, and null removes both keys together.
     */
    private var customUnitIdOverrides: MutableSet<String>?
        get() {
            return AppPreferences.sharedPreferences.getStringSet("pref_key_gam_unit_id_custom_overrides_set", null)
        }
        set(v) {
            AppPreferences.sharedPreferences.edit {
                if (v == null) {
                    remove("pref_key_gam_unit_id_custom_overrides_set")
                    remove("pref_key_gam_unit_id_custom_overrides_set_size")
                } else {
                    putStringSet("pref_key_gam_unit_id_custom_overrides_set", v)
                    putInt("pref_key_gam_unit_id_custom_overrides_set_size", v.size)
                }
            }
        }
    var gamUnitIdOverride: String?
        get() = AppPreferences.sharedPreferences.getString("pref_key_gam_unit_id_override", null)
        set(v) {
            AppPreferences.sharedPreferences.edit {
                if (v == null) {
                    remove("pref_key_gam_unit_id_override")
                } else {
                    putString("pref_key_gam_unit_id_override", v)
                }
            }
        }

    fun showUnitIdOverrideDialog(
        context: Context,
        onUnitIdOverrideChanged: () -> Unit
    ) {
        // Insertion order fixes the indices: 0 is no-override, then saved customs, then test IDs,
        // then the add entry at lastIndex; with no customs there are 50 choices and index 49 adds.
        val choices = LinkedHashSet<String>().apply {
            add("(No override)")
            customUnitIdOverrides?.let { addAll(it) }
            addAll(testUnitIds)
            add("(Add custom ad unit ID…)")
        }.toTypedArray()
        // With no stored override, row 0 is checked; a stored value missing from the list gives
        // -1, no row is checked, and OK then stores null because getOrNull(-1) is null.
        var selection = gamUnitIdOverride?.let { choices.indexOf(it) } ?: 0
        context.let { MaterialAlertDialogBuilder(it) }
            .setUppercaseTitle("Override GAM ad unit ID")
            .setSingleChoiceItems(choices, selection) { dialog, which ->
                selection = which
                // The last entry opens the dialog for entering a custom unit ID
                if(which == choices.lastIndex) {
                    // Closing the chooser first keeps only one dialog on screen; the custom dialog
                    // reopens the chooser only if it is cancelled.
                    dialog.dismiss()
                    showCustomUnitIdDialog(context, onUnitIdOverrideChanged)
                }
            }
            .setPositiveButton(StringRes.ok) { _, _ ->
                val newOverride: String? = if(selection == 0) {
                    null
                }
                else {
                    // Any other row stores its label text itself as the override.
                    choices.getOrNull(selection)
                }
                // Writes and notifies only on a real change.
                if(gamUnitIdOverride != newOverride) {
                    gamUnitIdOverride = newOverride
                    onUnitIdOverrideChanged()
                }
            }
            .setNegativeButton(StringRes.cancel, null)
            .setNeutralButton("Reset") { _, _ ->
                customUnitIdOverrides = null
                // Reset always wipes the custom list but notifies only if an override was set.
                if(gamUnitIdOverride != null) {
                    gamUnitIdOverride = null
                    onUnitIdOverrideChanged()
                }
            }
            .show()
    }

    private fun showCustomUnitIdDialog(
        context: Context,
        onUnitIdOverrideChanged: () -> Unit
    ) {
        val contentView = View.inflate(context, LayoutRes.edit_text_dialog, null)
        val input = contentView.findViewById<EditText>(IdRes.edit_text)
        val prefix = "/YOUR_NETWORK_CODE/"
        // Pre-fills the network prefix as editable text, and the caret is then moved after it so
        // only the rest must be typed.
        input.setText(prefix, TextView.BufferType.EDITABLE)
        input.setSelection(input.text.length)
        MaterialAlertDialogBuilder(context)
            .setUppercaseTitle("Enter custom GAM unit ID")
            .setView(contentView)
            .setPositiveButton(StringRes.add) { _, _ ->
                val text = input.text.toString().trim().replace(" ", "")
                // Spaces anywhere have been stripped; IDs already among the fixed tests are
                // skipped, and a repeated custom ID collapses in the set.
                if (!testUnitIds.contains(text)) {
                    customUnitIdOverrides = (customUnitIdOverrides ?: LinkedHashSet()).apply {
                        add(text)
                    }
                }
            }
            .setNegativeButton(StringRes.cancel, null)
            .setOnCancelListener {
                // Only back or an outside tap reopens the chooser; the Add and Cancel buttons just
                // dismiss.
                showUnitIdOverrideDialog(context, onUnitIdOverrideChanged)
            }
            .create()
            .apply {
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
            }

        input.requestFocus()
    }
}
