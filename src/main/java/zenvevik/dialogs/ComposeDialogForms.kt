/*
 * Shared size, placeholder and text-style choices for the compose dialogs. Each is a small
 * function, so the dialog code reads values by role rather than as raw numbers or style names.
 */
package zenvevik.dialogs

import android.content.res.Resources
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.R
import app.ui.typography.TypographyStyles

/** The compose dialog's height bounds: at least 240dp, at most nine tenths of the screen. */
internal object DialogDimensions {
    fun minHeight(): Dp = 240.dp

    /** The author avatar beside each row. */
    fun avatarSize(): Dp = 40.dp

    /**
     * Dividing heightPixels by density gives the screen height in dp. For example, 2400 px at
     * density 3 is 800 dp, so the cap is 720 dp. The metrics are the system's, not those of the
     * calling context.
     */
    fun maxHeight(): Dp = (Resources.getSystem().displayMetrics.let { it.heightPixels / it.density } * 0.9f).dp
}

/** The dialog's pieces that have no content of their own. */
internal object DialogComposables {
    /** The thumbnail's place while it has no image: a plain box in the placeholder colour. */
    fun thumbnailPlaceholder(): @Composable () -> Unit = {
        Box(Modifier.fillMaxSize().background(colorResource(R.color.border)))
    }
}

/** The body text of the dialog, and its lighter second line. */
internal fun TypographyStyles.BodyStyles.primary(): TextStyle = bodyMedium

/**
 * Each of these maps a role, primary or secondary, onto one named style of the typography set.
 */
internal fun TypographyStyles.LabelStyles.secondary(): TextStyle = smallLabel

internal fun TypographyStyles.LabelStyles.primary(): TextStyle = mediumLabel

internal fun TypographyStyles.BodyStyles.secondary(): TextStyle = bodySmall

internal fun TypographyStyles.SubtitleStyles.primary(): TextStyle = subtitleMedium
