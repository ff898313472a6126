/*
 * Builds each role's three sizes from one shared sans-serif family with a fixed weight per role,
 * so roles differ only in weight and point sizes.
 */
package theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The text styles of the app's Compose screens, in small, medium and large sizes per role. */
object AppTypography {
    val fontFamily: FontFamily = FontFamily.SansSerif

    class Sizes(val small: TextStyle, val medium: TextStyle, val large: TextStyle)

    /**
     * The three styles share weight and family and differ only in fontSize, given in sp so it
     * follows the user's font scale.
     */
    private fun sizes(weight: FontWeight, small: Int, medium: Int, large: Int) = Sizes(
        TextStyle(fontFamily = fontFamily, fontWeight = weight, fontSize = small.sp),
        TextStyle(fontFamily = fontFamily, fontWeight = weight, fontSize = medium.sp),
        TextStyle(fontFamily = fontFamily, fontWeight = weight, fontSize = large.sp),
    )

    /**
     * Title is bold at 14, 16 and 20 sp; Body and Caption are normal weight, Caption 2 sp below
     * Body at every size.
     */
    val Title = sizes(FontWeight.Bold, 14, 16, 20)
    val Body = sizes(FontWeight.Normal, 12, 14, 16)
    val Caption = sizes(FontWeight.Normal, 10, 12, 14)
}
