/*
 * Builds a test screen of preferences that open dialogs, so that each dialog layout can be checked
 * by hand. onCreatePreferences adds one category with an edit-text dialog, then five groups
 * through addPrefCatDialogs. Each group calls addPrefDialog nine times, once for each title and
 * message combination, and addPrefDialog adds seven button combinations whose click listeners call
 * showChoiceDialog. showChoiceDialog builds either a dialog fragment or a builder-made alert
 * dialog from the nullable parts it gets. The edit-text path goes from showEditTextDialog to
 * configureAndShowEditDialog, and DialogEventHandler then decides on each button click whether the
 * dialog closes.
 */
package app.settings2

import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import android.content.Context
import android.os.Bundle
import android.text.InputType
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.R
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks
import dialogs.DialogConfig
import flipboard.activities.FlipboardActivity
import app.feed.setUppercaseTitle
import app.util.shake
import app.util.hideKeyboard
import text.TextMatcher

class DialogTestSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is built, but every category and preference below sets
        // isPersistent = false, so none of them writes to this file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val context = requireContext()
        // The screen ends up with one edit-text category plus five groups of 9 categories, each
        // holding 7 preferences: 45 categories and 315 dialog preferences.
        val screen = preferenceManager.createPreferenceScreen(context)

        // Test validate edit text
        val validateEditTextCategory = PreferenceCategory(context)
        validateEditTextCategory.title = "Test validate edit text"
        validateEditTextCategory.isPersistent = false
        screen.addPreference(validateEditTextCategory)

        // Dialog with edit text
        val editTextPref = Preference(context).also {
            it.title = "Dialog with edit text"
            it.setOnPreferenceClickListener {
                // The fragment must be attached to an activity of the type showEditTextDialog
                // takes, because a null or different activity makes this cast throw. Returning
                // true marks the click as handled.
                showEditTextDialog(activity as FlipboardActivity)
                true
            }
            it.isPersistent = false
            validateEditTextCategory.addPreference(it)
        }

        // No choices
        addPrefCatDialogs(context, screen, "No choices")

        // Single choice
        addPrefCatDialogs(context, screen, "Single choice", singleChoices = DialogChoices.choices)

        // Multiple choice
        addPrefCatDialogs(context, screen, "Multiple choice", multipleChoices = DialogChoices.choices)

        // Dialog fragment with no choices
        addPrefCatDialogs(context, screen, "Dialog fragment with no choices", useDialogFragment = true)

        // Dialog fragment with single choices
        addPrefCatDialogs(context, screen, "Dialog fragment with single choices", singleChoices = DialogChoices.choices, useDialogFragment = true)

        // Assigned only after every group has been added to the screen.
        preferenceScreen = screen
    }

    /**
     * Adds one group of nine categories that cross the title (short, none, long) with the message
     * (none, short, long), each labeled with categoryTitle as a suffix. The choice arrays and
     * useDialogFragment go unchanged to every category, so groups differ only in those three
     * arguments. With the defaults, dialogs have no list and are built with the alert dialog
     * builder.
     */
    private fun addPrefCatDialogs(
        context: Context,
        screen: PreferenceScreen,
        categoryTitle: String,
        singleChoices: Array<String>? = null,
        multipleChoices: Array<String>? = null,
        useDialogFragment: Boolean = false,
    ) {
        addPrefDialog(
            context = context,
            screen = screen,
            categoryTitle = "Dialog with short title and no message: $categoryTitle",
            useDialogFragment = useDialogFragment,
            dialogTitle = "This title is short",
            dialogMessage = null,
            singleChoices = singleChoices,
            multipleChoices = multipleChoices
        )
        addPrefDialog(
            context = context,
            screen = screen,
            categoryTitle = "Dialog with short title and short message: $categoryTitle",
            useDialogFragment = useDialogFragment,
            dialogTitle = "This title is short",
            dialogMessage = "This message is short",
            singleChoices = singleChoices,
            multipleChoices = multipleChoices
        )
        // The long message repeats one sentence many times so the text wraps over many lines.
        addPrefDialog(
            context = context,
            screen = screen,
            categoryTitle = "Dialog with short title and long message: $categoryTitle",
            useDialogFragment = useDialogFragment,
            dialogTitle = "This title is short",
            dialogMessage = "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ",
            singleChoices = singleChoices,
            multipleChoices = multipleChoices
        )
        addPrefDialog(
            context = context,
            screen = screen,
            categoryTitle = "Dialog with no title and short message: $categoryTitle",
            useDialogFragment = useDialogFragment,
            dialogTitle = null,
            dialogMessage = "This message is short",
            singleChoices = singleChoices,
            multipleChoices = multipleChoices
        )
        addPrefDialog(
            context = context,
            screen = screen,
            categoryTitle = "Dialog with no title and long message: $categoryTitle",
            useDialogFragment = useDialogFragment,
            dialogTitle = null,
            dialogMessage = "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ",
            singleChoices = singleChoices,
            multipleChoices = multipleChoices
        )
        // In the No choices group this case has no title, message or list, so the dialog shows
        // only its buttons.
        addPrefDialog(
            context = context,
            screen = screen,
            categoryTitle = "Dialog with no title and no message: $categoryTitle",
            useDialogFragment = useDialogFragment,
            dialogTitle = null,
            dialogMessage = null,
            singleChoices = singleChoices,
            multipleChoices = multipleChoices
        )
        addPrefDialog(
            context = context,
            screen = screen,
            categoryTitle = "Dialog with long title and short message: $categoryTitle",
            useDialogFragment = useDialogFragment,
            dialogTitle = "This title is long, it's for sure longer than the short title. Including this count",
            dialogMessage = "This message is short",
            singleChoices = singleChoices,
            multipleChoices = multipleChoices
        )
        addPrefDialog(
            context = context,
            screen = screen,
            categoryTitle = "Dialog with long title and long message: $categoryTitle",
            useDialogFragment = useDialogFragment,
            dialogTitle = "This title is long, it's for sure longer than the short title. Including this count",
            dialogMessage = "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ",
            singleChoices = singleChoices,
            multipleChoices = multipleChoices
        )
        addPrefDialog(
            context = context,
            screen = screen,
            categoryTitle = "Dialog with long title and no message: $categoryTitle",
            useDialogFragment = useDialogFragment,
            dialogTitle = "This title is long, it's for sure longer than the short title. Including this count",
            dialogMessage = null,
            singleChoices = singleChoices,
            multipleChoices = multipleChoices
        )
    }

    /**
     * Adds one category titled categoryTitle and under it seven preferences, one for each
     * non-empty subset of the positive, negative and neutral buttons (2^3 - 1 = 7). Each click
     * listener captures this call's arguments and passes them to showChoiceDialog together with
     * its own button texts. A null text means that button is left out.
     */
    private fun addPrefDialog(
        context: Context,
        screen: PreferenceScreen,
        categoryTitle: String,
        useDialogFragment: Boolean,
        dialogTitle: String?,
        dialogMessage: String?,
        singleChoices: Array<String>?,
        multipleChoices: Array<String>?
    ) {
        val dialogCategory = PreferenceCategory(context)
        dialogCategory.title = categoryTitle
        dialogCategory.isPersistent = false
        screen.addPreference(dialogCategory)

        Preference(context).also { pref ->
            pref.title = "Dialog with positive button"
            pref.setOnPreferenceClickListener {
                // Only the positive label is given; the two nulls mean those buttons are never set
                // on the dialog.
                showChoiceDialog(context, useDialogFragment, dialogTitle, dialogMessage, positiveButtonText = "Positive", negativeButtonText = null, neutralButtonText = null, singleChoices = singleChoices, multipleChoices = multipleChoices)
                true
            }
            pref.isPersistent = false
            dialogCategory.addPreference(pref)
        }

        Preference(context).also { pref ->
            pref.title = "Dialog with negative button"
            pref.setOnPreferenceClickListener {
                showChoiceDialog(context, useDialogFragment, dialogTitle, dialogMessage, positiveButtonText = null, negativeButtonText = "Negative", neutralButtonText = null, singleChoices = singleChoices, multipleChoices = multipleChoices)
                true
            }
            pref.isPersistent = false
            dialogCategory.addPreference(pref)
        }

        Preference(context).also { pref ->
            pref.title = "Dialog with Neutral button"
            pref.setOnPreferenceClickListener {
                showChoiceDialog(context, useDialogFragment, dialogTitle, dialogMessage, positiveButtonText = null, negativeButtonText = null, neutralButtonText = "Neutral", singleChoices = singleChoices, multipleChoices = multipleChoices)
                true
            }
            pref.isPersistent = false
            dialogCategory.addPreference(pref)
        }

        Preference(context).also { pref ->
            pref.title = "Dialog with positive and negative"
            pref.setOnPreferenceClickListener {
                showChoiceDialog(context, useDialogFragment, dialogTitle, dialogMessage, positiveButtonText = "Positive", negativeButtonText = "Negative", neutralButtonText = null, singleChoices = singleChoices, multipleChoices = multipleChoices)
                true
            }
            pref.isPersistent = false
            dialogCategory.addPreference(pref)
        }

        Preference(context).also { pref ->
            pref.title = "Dialog with positive and neutral"
            pref.setOnPreferenceClickListener {
                showChoiceDialog(context, useDialogFragment, dialogTitle, dialogMessage, positiveButtonText = "Positive", negativeButtonText = null, neutralButtonText = "Neutral", singleChoices = singleChoices, multipleChoices = multipleChoices)
                true
            }
            pref.isPersistent = false
            dialogCategory.addPreference(pref)
        }

        Preference(context).also { pref ->
            pref.title = "Dialog with Negative and neutral"
            pref.setOnPreferenceClickListener {
                showChoiceDialog(context, useDialogFragment, dialogTitle, dialogMessage, positiveButtonText = null, negativeButtonText = "Negative", neutralButtonText = "Neutral", singleChoices = singleChoices, multipleChoices = multipleChoices)
                true
            }
            pref.isPersistent = false
            dialogCategory.addPreference(pref)
        }

        Preference(context).also { pref ->
            pref.title = "Dialog with three buttons"
            pref.setOnPreferenceClickListener {
                // All three labels are set, the one case that shows every button.
                showChoiceDialog(context, useDialogFragment, dialogTitle, dialogMessage, positiveButtonText = "Positive", negativeButtonText = "Negative", neutralButtonText = "Neutral", singleChoices = singleChoices, multipleChoices = multipleChoices)
                true
            }
            pref.isPersistent = false
            dialogCategory.addPreference(pref)
        }
    }

    /**
     * Fills a DialogConfig for a text-entry dialog: input flags combined with or, a cap of 140
     * characters, a full-width field and a hint. The validator is added before
     * configureAndShowEditDialog completes the config and shows it.
     */
    private fun showEditTextDialog(activity: FlipboardActivity) {
        val configDialogEdit = DialogConfig()
        configDialogEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        configDialogEdit.setMaxInputLength(140)
        configDialogEdit.setEditViewFillWidth(true)
        configDialogEdit.setInputHint("This is a test")

        configDialogEdit.validators.add(MessageLengthValidator())
        configureAndShowEditDialog(configDialogEdit, activity)
    }

    /**
     * Passes only non-empty text shorter than 140 characters. For example, 139 characters pass,
     * while an empty text or one of exactly 140 characters (the cap set in showEditTextDialog)
     * fails.
     */
    class MessageLengthValidator: TextMatcher("") {
        override fun matches(text: CharSequence, isEmpty: Boolean): Boolean {
            return !isEmpty && text.length < 140
        }
    }

    /**
     * Button and show callbacks for the edit dialog. The handler keeps the same DialogConfig that
     * configureAndShowEditDialog shows, so a click reads the config's edit text as it is at that
     * moment.
     */
    class DialogEventHandler(private val config: DialogConfig): DialogCallbacks() {
        override fun onPositiveClick(dialog: DialogFragment) {
            val task = config.editText
            // If the config has no edit text, the positive click does nothing and the dialog stays
            // open.
            if (task != null) {
                // dismiss only when the input passes validation
                if (task.isValid()) {
                    dialog.dismiss()
                } else {
                    // On invalid input the dialog stays open and the field plays the animation
                    // returned by shake().
                    shake(task).start()
                }
            }
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            // The negative button closes the dialog without checking the input.
            dialog.dismiss()
        }

        override fun onShow(dialog: DialogFragment) {
            // Hides the keyboard once the dialog is shown; if the dialog has no view, nothing
            // happens.
            dialog.view?.hideKeyboard()
        }
    }

    /**
     * Shows one test dialog. With useDialogFragment it builds an AlertDialogFragment and shows it
     * through the parent fragment manager; otherwise it uses the Material alert dialog builder. In
     * both paths a null argument skips its setter, so the title, the message and each button
     * appear only when given.
     */
    private fun showChoiceDialog(
        context: Context,
        useDialogFragment: Boolean,
        title: String?,
        message: String?,
        positiveButtonText: String?,
        negativeButtonText: String?,
        neutralButtonText: String?,
        singleChoices: Array<String>?,
        multipleChoices: Array<String>?
    ) {
        if (useDialogFragment) {
            val choiceDialog = AlertDialogFragment()
            title?.let { choiceDialog.setTitle(it) }
            message?.let { choiceDialog.setMessage(it) }
            positiveButtonText?.let { choiceDialog.setPositiveButton(it) }
            negativeButtonText?.let { choiceDialog.setNegativeButton(it) }
            neutralButtonText?.let { choiceDialog.setNeutralButton(it) }
            singleChoices?.let {
                // The first item, index 0, starts checked.
                choiceDialog.setSingleChoiceItems(
                    items = it,
                    checkedItem = 0
                )
            }
            // Added through parentFragmentManager, the manager this settings fragment belongs to,
            // with no tag.
            choiceDialog.show(parentFragmentManager, null)
        } else {
            val alertDialogBuilder = AlertDialogBuilder(context)

            // The builder path sets its title through the setUppercaseTitle extension, while the
            // fragment path calls setTitle.
            title?.let { alertDialogBuilder.setUppercaseTitle(it) }
            message?.let { alertDialogBuilder.setMessage(it) }
            // With null click listeners a button tap runs no code here, and the alert dialog
            // closes itself.
            positiveButtonText?.let { alertDialogBuilder.setPositiveButton(it, null) }
            negativeButtonText?.let { alertDialogBuilder.setNegativeButton(it, null) }
            neutralButtonText?.let { alertDialogBuilder.setNeutralButton(it, null) }
            // Item 0 starts checked, and the empty listener ignores changes to the selection.
            singleChoices?.let { alertDialogBuilder.setSingleChoiceItems(it, 0) { _, _ ->  } }
            multipleChoices?.let {
                // The checked array must have one entry per item, so it is mapped from the items.
                // For example, three choices give [false, false, false], with nothing checked at
                // first.
                alertDialogBuilder.setMultiChoiceItems(
                    it,
                    it.map { _ -> false }.toBooleanArray(),
                ) { _, _, _ -> }
            }

            // show() creates the dialog from the builder and displays it in one call.
            alertDialogBuilder.show()
        }
    }

    private fun configureAndShowEditDialog(config: DialogConfig, activity: FlipboardActivity) {

        // Populate config
        config.setTitle("This is a test")
        config.setCancelable(false)
        config.setPositiveButton(R.string.ok)
        config.setNegativeButton(R.string.cancel)
        // The handler gets this same config, which is how onPositiveClick later finds the edit
        // text; the dialog is then shown under the tag edit_dialog.
        config.setCallbacks(DialogEventHandler(config))

        config.show(activity, "edit_dialog")
    }
}
