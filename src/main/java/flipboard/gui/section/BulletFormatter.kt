/*
 * Prefixes a string with a bullet and a space: "Name" becomes "• Name".
 */
package flipboard.gui.section

internal object BulletFormatter : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return "\u2022 $it"
    }
}
