/*
 * Defines a fixed set of Compose TextStyle values, grouped by role into nested objects, built on
 * two font families that map each weight to a bundled font resource. The same styles can also be
 * applied to classic Android text views. Both applyTextStyle forms pass the style to
 * resolveFontTypeface for the typeface, then set the size in sp, the line height in pixels (API 28
 * and above), the letter spacing in ems and a color looked up from a resource ID. The style
 * objects hold no mutable state. Some members return a style defined in another group rather than
 * a copy of it.
 */
package app.ui.typography

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.R

object TypographyStyles {
    // Font families used by the styles below
    val primaryStyles = FontFamily(
        Font(R.font.regular, FontWeight.Normal),
        Font(R.font.medium, FontWeight.Medium),
        Font(R.font.light, FontWeight.Light),
        Font(R.font.semiBold, FontWeight.SemiBold),
        Font(R.font.bold, FontWeight.Bold),
        Font(R.font.extraBold, FontWeight.ExtraBold),
        Font(R.font.black, FontWeight.Black)
    )
    /**
     * This family has only a Bold and an ExtraBold face, and every style below that uses it asks
     * for one of those two weights.
     */
    val secondaryStyles = FontFamily(
        Font(R.font.mono, FontWeight.Bold),
        Font(R.font.monoBold, FontWeight.ExtraBold)
    )

    /**
     * The three styles defined here are all Light weights of the primary family; captionBold is a
     * getter, so it returns the very object held in LabelStyles.
     */
    object CaptionStyles {
        /** The label style under the name the magazine dialog uses. */
        val captionBold get() = LabelStyles.captionBold

        val captionLarge = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Light,
            fontSize = 24.sp,
            lineHeight = 28.sp,
        )
        val captionMedium = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Light,
            fontSize = 28.sp,
            lineHeight = 32.sp,
        )
        // The line height sits a little above the font size: 30sp text in a 32sp line leaves 2sp
        // of leading.
        val captionSmall = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Light,
            fontSize = 30.sp,
            lineHeight = 32.sp,
        )
    }

    /**
     * Every subtitle style tightens letter spacing by 0.3em, which scales with size: at 14sp that
     * is -0.3 × 14 = -4.2sp between characters, and at 24sp it is -7.2sp.
     */
    object SubtitleStyles {
        val subtitleMedium = TextStyle(
            fontFamily = secondaryStyles,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
            letterSpacing = (-0.3).em,
            lineHeight = 20.sp,
        )
        val subtitleSmallAlt = TextStyle(
            fontFamily = secondaryStyles,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            letterSpacing = (-0.3).em,
            lineHeight = 20.sp,
        )
        val subtitleSmall = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Light,
            fontSize = 18.sp,
            letterSpacing = (-0.3).em,
            lineHeight = 24.sp,
        )
        val subtitleExtraSmall = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Light,
            fontSize = 24.sp,
            letterSpacing = (-0.3).em,
            lineHeight = 28.sp,
        )
        val subtitleAlt = TextStyle(
            fontFamily = secondaryStyles,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 16.sp,
            letterSpacing = (-0.3).em,
            lineHeight = 20.sp,
        )
        val subtitleTiny = TextStyle(
            fontFamily = secondaryStyles,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 24.sp,
            letterSpacing = (-0.3).em,
            lineHeight = 28.sp,
        )
    }

    /**
     * monoTitle sets FontStyle.Normal explicitly, which is the same default resolveFontTypeface
     * uses when no style is set, so it resolves to the same typeface either way.
     */
    object TitleStyles {
        val titleLarge = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Light,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        val titleMedium = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Light,
            fontSize = 16.sp,
            lineHeight = 20.sp,
        )
        val titleSmall = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Light,
            fontSize = 22.sp,
            lineHeight = 24.sp,
        )
        val monoTitle = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Light,
            fontSize = 24.sp,
            lineHeight = 28.sp,
            fontStyle = FontStyle.Normal,
        )
        val subtitleLarge = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Light,
            fontSize = 28.sp,
            lineHeight = 32.sp,
        )
    }

    /**
     * The instance getter returns this object itself, so code that reaches the styles through it
     * reads the same values.
     */
    object LabelStyles {
        /** How some callers reach these styles: `instance`. */
        val instance: LabelStyles get() = this

        val captionRegular = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            letterSpacing = (-0.1).em,
            lineHeight = 24.sp,
        )
        val captionBold = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            letterSpacing = (-0.1).em,
            lineHeight = 24.sp,
        )
        val largeLabel = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
            lineHeight = 16.sp,
        )

        val mediumLabel = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Normal,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )

        val smallLabel = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        val labelSmall = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }

    /**
     * bodyMedium is the only body style with positive tracking: 0.4em at 13sp adds 5.2sp between
     * characters.
     */
    object BodyStyles {
        /** The label style under the name the magazine dialog uses. */
        val captionRegular get() = LabelStyles.captionRegular

        val bodyLarge = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 12.sp,
            letterSpacing = (-0.1).em,
            lineHeight = 16.sp,
        )

        val bodyMedium = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Medium,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            letterSpacing = 0.4.em,
        )

        val bodySmall = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 16.sp,
            letterSpacing = (-0.1).em,
            lineHeight = 24.sp,
        )
    }

    object ButtonStyles {
        val buttonStyle = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }

    /**
     * None of these styles sets a line height or letter spacing, so when they are applied to a
     * view, applyTextStyle skips both steps and the view keeps its own values.
     */
    object HeadlineStyles {
        val headline1 = TextStyle(
            fontFamily = secondaryStyles,
            fontWeight = FontWeight.Bold,
            fontSize = 52.sp,
        )
        val headline2 = TextStyle(
            fontFamily = secondaryStyles,
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
        )
        val headline3 = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Normal,
            fontSize = 18.sp,
        )
        val headline4 = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
        )
        val headline5 = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
        )
        val headline6 = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Bold,
            fontSize = 10.sp,
        )
    }

    /**
     * overline sets neither line height nor letter spacing, so only its typeface, size and color
     * reach a view.
     */
    object OverlineStyles {
        /** How some callers reach these styles: `instance`. */
        val instance: OverlineStyles get() = this

        val overline = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.Normal,
            fontSize = 14.sp,
        )
    }

    object LinkStyles {
        /**
         * At 12sp, 0.4em adds 4.8sp between characters, inside a 14sp line.
         */
        val linkStyle = TextStyle(
            fontFamily = primaryStyles,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 12.sp,
            letterSpacing = 0.4.em,
            lineHeight = 14.sp,
        )
    }

    /** How some callers reach the styles: `instance`. */
    val instance: TypographyStyles get() = this

    /** [applyTextStyle] for any text view (an edit field too), in the call form that takes the view first. */
    @JvmName("applyTextStyleTo")
    fun applyTextStyle(view: android.widget.TextView, textStyle: TextStyle, color: Int = R.color.primaryText) {
        // When no typeface comes back, either because the style has no family or because the
        // result is not a Typeface, the view keeps its current typeface.
        resolveFontTypeface(textStyle, view.context)?.also { view.typeface = it }
        // The raw number is always read as sp. Every style in this file sets its font size in sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textStyle.fontSize.value)
        // applyDimension scales sp by the display's scaled density, and toInt truncates: 20sp at a
        // scale of 2.625 gives 52.5, which becomes 52 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && textStyle.lineHeight.isSp) {
            view.lineHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, textStyle.lineHeight.value, view.resources.displayMetrics
            ).toInt()
        }
        // TextView letter spacing is measured in ems, like Compose's em unit, so the value is
        // copied across unchanged.
        if (textStyle.letterSpacing.isEm) view.letterSpacing = textStyle.letterSpacing.value
        // color must be a color resource ID, not a packed ARGB value, because
        // ContextCompat.getColor looks it up in resources.
        view.setTextColor(ContextCompat.getColor(view.context, color))
    }

    /**
     * Extension form of the same steps, declared as a member of TypographyStyles, so a call needs
     * that object in scope, for example inside with(TypographyStyles).
     */
    fun AppCompatTextView.applyTextStyle(
        textStyle: TextStyle,
        color: Int = R.color.primaryText
    ) {
        // The context is read once and used for both the typeface lookup and the color lookup.
        val ctx = context

        // Apply font
        resolveFontTypeface(textStyle, ctx)?.also { typeface = it }

        // Apply text size
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textStyle.fontSize.value)

        // setLineHeight is only available on API 28 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && textStyle.lineHeight.isSp) {
            // The sp value is converted to pixels for the screen density; a style without a line
            // height keeps the view's. Below API 28 the view's existing line height is kept.
            lineHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, textStyle.lineHeight.value, resources.displayMetrics
            ).toInt()
        }

        // Letter spacing in ems, when the style sets it
        if (textStyle.letterSpacing.isEm) letterSpacing = textStyle.letterSpacing.value

        // Apply text color
        setTextColor(ContextCompat.getColor(ctx, color))
    }
}

/**
 * The Android typeface for the style's font family, weight and style; null when the style names
 * no family.
 */
internal fun resolveFontTypeface(textStyle: TextStyle, context: Context): Typeface? {
    // Every style in this file names a family, so this early return is reached only for styles
    // built elsewhere.
    val fontFamily = textStyle.fontFamily ?: return null
    // A new resolver is created on each call. A missing weight or style falls back to Normal, and
    // a resolved value that is not an Android Typeface comes back as null.
    return createFontFamilyResolver(context).resolve(
        fontFamily,
        textStyle.fontWeight ?: FontWeight.Normal,
        textStyle.fontStyle ?: FontStyle.Normal
    ).value as? Typeface
}
