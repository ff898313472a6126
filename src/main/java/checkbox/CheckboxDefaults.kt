/*
 * Supplies a Material checkbox color set whose unchecked box is transparent, so only a checked box
 * shows its fill and checkmark.
 */
package checkbox

import androidx.compose.material.CheckboxColors
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.ContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import app.R.color as ColorTokens

object FLCheckboxDefaults {
    /**
     * Read only inside composition, since colorResource needs it; the disabled colors start from
     * transparent, so lowering their alpha keeps them invisible.
     */
    val colorsInvisibleUnchecked: CheckboxColors
        @Composable get(){
            return CheckboxDefaults.colors(
                checkedColor = colorResource(ColorTokens.checkbox_checked),
                uncheckedColor = colorResource(android.R.color.transparent),
                checkmarkColor = colorResource(ColorTokens.checkbox_checkmark),
                disabledColor = colorResource(android.R.color.transparent).copy(alpha = ContentAlpha.disabled),
                disabledIndeterminateColor = colorResource(android.R.color.transparent).copy(alpha = ContentAlpha.disabled)
            )
        }

}
