/*
 * Supplies the light and dark Material palettes from the app's color resources.
 */
package theme

import androidx.compose.material.Colors
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import app.R

object ThemeColors {

    /**
     * A Composable getter because colorResource needs a composition; each read resolves the
     * resources again. Several slots share resources: onSecondary and onError reuse the on-primary
     * color, onSurface reuses the on-background color, and error reuses the primary color.
     */
    val defaultLightColors: Colors
        @Composable get() = lightColors(
            primary = colorResource(R.color.theme_primary),
            primaryVariant = colorResource(R.color.theme_primary_variant),
            onPrimary = colorResource(R.color.theme_on_primary),
            secondary = colorResource(R.color.theme_secondary),
            onSecondary = colorResource(R.color.theme_on_primary),
            background = colorResource(R.color.theme_background),
            onBackground = colorResource(R.color.theme_on_background),
            surface = colorResource(R.color.theme_surface),
            onSurface = colorResource(R.color.theme_on_background),
            error = colorResource(R.color.theme_primary),
            onError = colorResource(R.color.theme_on_primary),
        )

    /**
     * Maps exactly the same resources as the light palette, so the two differ only in the
     * light-or-dark flag that darkColors sets, unless the resources resolve to different values.
     */
    val defaultDarkColors: Colors
        @Composable get() = darkColors(
            primary = colorResource(R.color.theme_primary),
            primaryVariant = colorResource(R.color.theme_primary_variant),
            onPrimary = colorResource(R.color.theme_on_primary),
            secondary = colorResource(R.color.theme_secondary),
            onSecondary = colorResource(R.color.theme_on_primary),
            background = colorResource(R.color.theme_background),
            onBackground = colorResource(R.color.theme_on_background),
            surface = colorResource(R.color.theme_surface),
            onSurface = colorResource(R.color.theme_on_background),
            error = colorResource(R.color.theme_primary),
            onError = colorResource(R.color.theme_on_primary),
        )
}
