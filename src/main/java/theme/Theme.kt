/*
 * Wraps content in a MaterialTheme whose colors follow the system dark-mode setting. DarkTheme
 * passes the dark palette for both cases, so its content stays dark whatever the system setting
 * is. Typography is the Material default, and small shapes use 2dp rounded corners.
 */
package theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun DarkTheme(content: @Composable () -> Unit) {
    Theme(lightColors = ThemeColors.defaultDarkColors, darkColors = ThemeColors.defaultDarkColors, content = content)
}

@Composable
fun Theme(
    lightColors: Colors = ThemeColors.defaultLightColors,
    darkColors: Colors = ThemeColors.defaultDarkColors,
    content: @Composable () -> Unit
) {
    val isDarkMode = isSystemInDarkTheme()
    val colors = if (isDarkMode) {
        darkColors
    } else {
        lightColors
    }

    MaterialTheme(
        colors = colors,
        typography = Typography(),
        shapes = MaterialTheme.shapes.copy(small = RoundedCornerShape(2.dp)),
        content = content
    )
}
