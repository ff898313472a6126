/*
 * Holds three sample labels that the dialog test screen shows as single-choice or multiple-choice
 * items.
 */
package app.settings2

object DialogChoices {
    val choices = arrayOf(
        "one",
        "two",
        "three"
    )
}
