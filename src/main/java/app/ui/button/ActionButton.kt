package app.ui.button

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The colour sets of [ActionButton]. */
object ButtonStyles {
    /** A secondary action: the outlined button's colours, less prominent than the primary one. */
    @Composable
    fun secondary(): ButtonColors = ButtonDefaults.outlinedButtonColors()
}

/** A text button for an action, coloured by [style]. */
@Composable
fun ActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonColors = ButtonDefaults.buttonColors(),
) = flButton(text, onClick, modifier, colors = style)
