/*
 * Describes how one core action is shown: its content description and icon resources, whether it
 * can be selected and with which icon, and how its count is displayed.
 */
package flipboard.gui.section

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

@Suppress("unused")
class CoreActionConfig(
    val type: CoreActionType,
    @StringRes
    val contentDescriptionResId: Int,
    @DrawableRes
    val iconResId: Int,
    val isSelectable: Boolean = false,
    @DrawableRes
    val selectedIconResId: Int = iconResId,
    val tintSelectedIcon: Boolean = true,
    val countDisplay: VisibilityMode = VisibilityMode.INVISIBLE_IF_ZERO,
    val isCountTappable: Boolean = false
) {
    enum class VisibilityMode {
        ALWAYS_GONE,
        INVISIBLE_IF_ZERO
    }
}
