/*
 * Holds one option's label and icon resource ids together with its action callback.
 */
package flipboard.gui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

internal class OptionItem(
        @StringRes val optionNameResId: Int,
        @DrawableRes val optionIconResId: Int,
        val optionAction: () -> Unit)
