/*
 * Shows a two-row list whose tapped index opens either the title or the description edit dialog,
 * and reports the outcome to the caller's lambda under one request code. newInstance is the only
 * place that fills the fields, so the dialog must be created through it. Both the negative button
 * and a cancel report RESULT_CANCELED.
 */
package editmagazine

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.R.string as StringRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.showEditDescriptionDialog
import flipboard.gui.board.showEditTitleDialog
import flipboard.model.Magazine
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Lets the author pick what of the magazine to edit (its title or its description) and opens that
 * field's edit dialog. [onResult] gets RESULT_OK once a field's dialog has been opened, and
 * RESULT_CANCELED when the picker is cancelled.
 */
class EditMagazineDialog : DialogFragment() {
    private var section: Section? = null
    private var magazine: Magazine? = null
    private var navMethod: UsageEvent.MethodEventData = UsageEvent.MethodEventData.magazine_view
    private var navFrom: String = ""
    private var onResult: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity() as FlipboardActivity
        val fields = arrayOf(getString(StringRes.edit_magazine_title), getString(StringRes.edit_magazine_description))
        return AlertDialog.Builder(activity)
            .setItems(fields) { _, which ->
                val section = section
                val magazine = magazine
                if (section != null && magazine != null) {
                    // which is the row index in fields: 0 is the title row, and any other value is
                    // the description row.
                    if (which == 0) {
                        showEditTitleDialog(activity, section, magazine, navMethod, navFrom)
                    } else {
                        showEditDescriptionDialog(activity, section, magazine, navMethod, navFrom)
                    }
                    // Reported right after the edit dialog opens, not when the edit is saved.
                    onResult?.invoke(REQUEST_EDIT_MAGAZINE, Activity.RESULT_OK, null)
                }
            }
            .setNegativeButton(StringRes.cancel) { _, _ -> onResult?.invoke(REQUEST_EDIT_MAGAZINE, Activity.RESULT_CANCELED, null) }
            .create()
    }

    /**
     * A cancel by back or an outside touch reports the same result as the negative button.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onResult?.invoke(REQUEST_EDIT_MAGAZINE, Activity.RESULT_CANCELED, null)
    }

    companion object {
        /**
         * Passed back as requestCode so a caller that shares one result handler can tell this
         * dialog's results apart.
         */
        const val REQUEST_EDIT_MAGAZINE = 7301

        fun newInstance(
            section: Section,
            magazine: Magazine,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            onResult: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit
        ) = EditMagazineDialog().also {
            it.section = section
            it.magazine = magazine
            it.navMethod = navMethod
            it.navFrom = navFrom
            it.onResult = onResult
        }
    }
}
