/*
 * Draws a square avatar of the given size as a rounded rectangle holding the name's upper-cased
 * first character, colored by AvatarPalette from the name's hash.
 */
package app.time

import com.amulyakhare.textdrawable.TextDrawable as a_2

object InitialAvatarBuilder : (String, Int) -> a_2 {
    override fun invoke(name: String, size: Int): a_2 {
        // The corner radius is half the size, so a size of 48 gives a radius of 24.
        return a_2
            .builder()
            .beginConfig()
            .width(size)
            .height(size)
            .endConfig()
            .buildRoundRect(
                name.firstOrNull()?.uppercaseChar().toString(),
                AvatarPalette.colorForHash(name.hashCode()),
                size / 2
            )
    }
}
