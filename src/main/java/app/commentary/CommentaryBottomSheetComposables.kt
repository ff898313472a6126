/*
 * Supplies seven composable slots, each drawing one Text from a string resource: three slots show
 * the dismiss text and two show the secondary confirm text. Because each slot is a var, any of
 * them can be reassigned to other content.
 */
package app.commentary

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.R

/**
 * Text contents shown in the commentary bottom sheet.
 */
object CommentaryBottomSheetComposables {
    /**
     * The string resource is looked up each time the lambda is composed, not when the object is
     * created.
     */
    var iconLambda1: @Composable () -> Unit = {
        Text(stringResource(R.string.dismiss_text))
    }
    var iconLambda2: @Composable () -> Unit = {
        Text(stringResource(R.string.confirm_text))
    }
    var iconLambda3: @Composable () -> Unit = {
        Text(stringResource(R.string.action_text))
    }
    var iconLambda4: @Composable () -> Unit = {
        Text(stringResource(R.string.dismiss_text))
    }
    var iconLambda5: @Composable () -> Unit = {
        Text(stringResource(R.string.secondary_confirm_text))
    }
    var iconLambda6: @Composable () -> Unit = {
        Text(stringResource(R.string.dismiss_text))
    }
    var iconLambda7: @Composable () -> Unit = {
        Text(stringResource(R.string.secondary_confirm_text))
    }
}
