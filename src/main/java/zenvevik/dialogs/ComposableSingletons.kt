/*
 * Keeps one shared composable lambda that shows the url_picker_dialog_text string resource at 16sp
 * with a 20sp line height.
 */
package zenvevik.dialogs

import app.R.string as StringIds

import androidx.compose.material.Text

import androidx.compose.runtime.Composable

import androidx.compose.ui.res.stringResource

import androidx.compose.ui.text.TextStyle

import androidx.compose.ui.unit.sp

internal object ComposableSingletons {
    /**
     * Declared as var, so any code that can reach it may replace this lambda.
     */
    var `lambda-1`: @Composable () -> Unit = {
        Text(
            stringResource(StringIds.url_picker_dialog_text),
            style = TextStyle(fontSize = 16.sp, lineHeight = 20.sp)
        )
    }
}
