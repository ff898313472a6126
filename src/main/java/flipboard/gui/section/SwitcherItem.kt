/*
 * Holds one switcher row: title, description, image sources, icon, click action and an optional
 * accessory icon, color and action. It always reports row view type 1.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidImage
import flipboard.model.Image

class SwitcherItem(
    val title: String?,
    val description: String?,
    val service: String? = null,
    val image: Image? = null,
    val validImage: ValidImage? = null,
    val iconResource: Int,
    val isProfile: Boolean,
    val onClickAction: () -> Unit,
    val accessoryIconRes: Int = 0,
    val accessoryColorRes: Int = 0,
    val accessoryClickAction: (() -> Unit)? = null
) : SectionRowBase(1)
