package flipboard.gui.section

import com.flipboard.data.models.ValidImage
import flipboard.model.Image

/**
 * Switcher row, fixed to view type 1. Service and both images default to null, both action icon
 * ids to 0, and doAction to null.
 */
class SwitcherItem(
    val title: String?,
    val description: String?,
    val service: String? = null,
    val image: Image? = null,
    val validImage: ValidImage? = null,
    val placeholderResId: Int,
    val clipRound: Boolean,
    val openItem: () -> Unit,
    val actionIconResId: Int = 0,
    val actionIconTintColorResId: Int = 0,
    val doAction: (() -> Unit)? = null
) : SectionRowBase(1)
