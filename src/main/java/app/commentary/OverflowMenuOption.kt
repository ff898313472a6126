/*
 * Pairs an option type with its callback, which receives a nullable Commentary.
 */
package app.commentary

import com.flipboard.data.models.Commentary

data class OverflowMenuOption(
    val optionType: OverflowOptionType,
    val onAction: (c: Commentary?) -> Unit,
)
