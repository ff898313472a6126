package util

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** The dialog title from a string resource (as AlertDialog.Builder.setTitle). */
fun <T : AlertDialog.Builder> T.setDialogTitle(@StringRes titleId: Int): T = apply { setTitle(titleId) }
