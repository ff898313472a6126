/*
 * Holds reusable Compose content lambdas for a dialog: a 16 dp spacer for lazy list items and two
 * text lambdas that both show the same dialog_button_text string resource.
 */
package flipboard.gui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R.string as StringRes

object MagazineInfoDialogComposables {
    val spacerContent: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    val textContent: @Composable () -> Unit = {
        Text(text = stringResource(StringRes.dialog_button_text))
    }

    val alternateTextContent: @Composable () -> Unit = {
        Text(text = stringResource(StringRes.dialog_button_text))
    }
}
