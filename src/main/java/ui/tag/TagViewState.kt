/*
 * Resource ids for a tag's text, optional icon and colors, with default colors.
 */
package ui.tag

import app.R.color as ColorIds

data class TagViewState(
    val textResId: Int,
    val iconResId: Int? = null,
    val backgroundColorResId: Int = ColorIds.defaultBackground,
    val textColorResId: Int = ColorIds.defaultText
)
