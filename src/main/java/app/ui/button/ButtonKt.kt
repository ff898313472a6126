/*
 * Wraps Material button components and hand-built clickable boxes into app-styled buttons that
 * show text, an icon or a loading indicator. The text variants pass their arguments straight to a
 * Material button with a single Text child. flButtonWithLoading instead draws its own button from
 * the colors in a ButtonColors, and the icon variants choose between IconButton and a sized,
 * optionally filled Box. Every function is stateless: output depends only on its parameters and
 * the color resources it reads, so the caller owns enabled, loading and click handling.
 */
package app.ui.button

import android.annotation.SuppressLint

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.R
import app.ui.typography.TypographyStyles

import androidx.compose.foundation.layout.fillMaxWidth as l
import androidx.compose.foundation.layout.size as r

/**
 * Text gets no color or style, so it inherits the content color and text style the Material button
 * provides for the current enabled state.
 */
@Composable
fun flTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
) {
    // onClick is passed by position, so it must stay the first argument TextButton expects.
    TextButton(
        onClick,
        modifier = modifier,
        enabled = enabled,
        content = {
            Text(
                text,
            )
        },
        colors = colors,
    )
}

/**
 * Same pass-through as flTextButton, but with an outlined border and outlined default colors.
 */
@Composable
fun flOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
) {
    OutlinedButton(
        onClick,
        modifier = modifier,
        enabled = enabled,
        content = {
            Text(
                text,
            )
        },
        colors = colors,
    )
}

/**
 * Filled variant of the same pass-through, using the contained button's default colors.
 */
@Composable
fun flButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
) {
    Button(
        onClick,
        modifier = modifier,
        enabled = enabled,
        content = {
            Text(
                text,
            )
        },
        colors = colors,
    )
}

/**
 * Builds the button itself rather than using Button, so the padding, shape and the two loading
 * layouts are controlled here while colors still come from a ButtonColors.
 */
@Composable
fun flButtonWithLoading(
    text: String,
    textStyle: TextStyle = TypographyStyles.ButtonStyles.buttonStyle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    inlineProgress: Boolean = false,
    enabled: Boolean = true,
    progressSize: Dp = 12.dp,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
) {
    // Resolved once for the current enabled state and shared by the text and the indicator, so
    // both always match.
    val contentColor = colors.contentColor(enabled).value
    // clip comes before background so the fill follows the 4 dp rounded corners, and padding comes
    // last so the clickable area includes the padding around the content.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(colors.backgroundColor(enabled).value)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        // Because the slot before the text is always filled, the row's width stays the same when
        // loading toggles.
        if (inlineProgress) {
            // Indicator (or a spacer of the same size) before the text, balanced by a spacer after it
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        Modifier.r(progressSize),
                        color = contentColor,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Spacer(Modifier.r(progressSize))
                }
                // With the default 12 dp progressSize the row is 12 + 6 + text + 6 + 12, so 36 dp
                // wider than the text and still centred on it.
                Text(
                    text,
                    modifier = Modifier.padding(horizontal = 6.dp),
                    color = contentColor,
                    style = textStyle
                )
                Spacer(Modifier.r(progressSize))
            }
        } else {
            // In overlay mode the text stays in the layout, so the button keeps its text-sized
            // footprint while loading.
            Box(contentAlignment = Alignment.Center) {
                // Transparent rather than removed, so the text still measures but is hidden behind
                // the indicator.
                val tint = if (loading) {
                    Color.Transparent
                } else {
                    contentColor
                }
                Text(
                    text,
                    color = tint,
                    style = textStyle
                )
                // Declared after the Text so the indicator draws on top of it, centred by the
                // enclosing Box.
                if (loading) {
                    CircularProgressIndicator(
                        Modifier.r(progressSize),
                        color = contentColor,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}

/**
 * Vector icon in a Material IconButton, dimmed by hand when disabled because the explicit tint
 * would otherwise ignore the enabled state.
 */
@Composable
fun flIconButtonVector(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = "",
    tint: Color = colorResource(R.color.icon_tint),
) {
    // The disabled tint keeps the caller's color and replaces only its alpha with
    // ContentAlpha.disabled.
    val iconTint = if (enabled) {
        tint
    } else {
        tint.copy(alpha = ContentAlpha.disabled)
    }
    IconButton(
        modifier = modifier,
        onClick = onClick,
        enabled = enabled,
        content = {
            Icon(
                imageVector, contentDescription, modifier = iconModifier, tint = iconTint
            )
        }
    )
}

/**
 * Unlike the vector variant, the tint is passed through unchanged whatever enabled is, and the
 * icon gets no modifier.
 */
@Composable
fun flIconButtonRes(
    @DrawableRes icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = "",
    tint: Color = colorResource(R.color.icon_tint),
) {
    IconButton(
        modifier = modifier,
        onClick = onClick,
        enabled = enabled,
        content = {
            Icon(
                painter = painterResource(icon),
                contentDescription = contentDescription,
                tint = tint,
            )
        }
    )
}

/**
 * Draws a fixed-size rounded square with a fill instead of IconButton, so the icon size and
 * background are set by parameters; Role.Button gives it button semantics.
 */
@Composable
fun flIconButtonSized(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    background: Color = colorResource(R.color.icon_button_background),
    size: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    cornerRadius: Dp = 6.dp,
    enabled: Boolean = true,
    contentDescription: String? = "",
    tint: Color = colorResource(R.color.icon_tint),
) {
    val iconTint = if (enabled) {
        tint
    } else {
        tint.copy(alpha = ContentAlpha.disabled)
    }
    // The size is appended after the caller's modifier; with the defaults, a 24 dp icon in a 48 dp
    // box leaves 12 dp on each side.
    Box(
        modifier = modifier
            .r(size)
            .background(
                color = background,
                shape = RoundedCornerShape(cornerRadius),
            )
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector, contentDescription,
            modifier = Modifier.r(iconSize),
            tint = iconTint,
        )
    }
}

/**
 * Same sized layout as flIconButtonSized but with a Painter, and the background is optional.
 */
@SuppressLint("ModifierParameter")
@Composable
fun flIconButtonPainter(
    painter: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    background: Color? = null,
    size: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    cornerRadius: Dp = 6.dp,
    enabled: Boolean = true,
    contentDescription: String? = "",
    tint: Color = colorResource(R.color.icon_tint),
) {
    val iconTint = if (enabled) {
        tint
    } else {
        tint.copy(alpha = ContentAlpha.disabled)
    }
    // Sizing comes before the optional background, so any fill covers exactly the sized box.
    val sizedModifier = modifier.r(size)
    Box(
        modifier = (if (background != null) {
            sizedModifier.background(background, RoundedCornerShape(cornerRadius))
        } else {
            sizedModifier
        })
            .clickable(
                role = Role.Button,
                onClick = onClick,
                enabled = enabled
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter,
            contentDescription,
            modifier = Modifier.r(iconSize),
            tint = iconTint,
        )
    }
}

/**
 * Full-width, pill-shaped Material button; textColor is set directly on Text, so it takes
 * precedence over the contentColor in colors.
 */
@SuppressLint("ModifierParameter")
@Composable
fun buttonM3(
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = colorResource(R.color.button_text),
    textStyle: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp,
    ),
    colors: ButtonColors = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(R.color.button_background),
        contentColor = colorResource(R.color.button_text),
    ),
) {
    // A 50 percent corner radius makes a pill, for example 20 dp corners on a 40 dp tall button;
    // enabled is not passed, so Button's default applies.
    Button(
        modifier = modifier
            .l()
        ,
        onClick = onClick,
        shape = RoundedCornerShape(
            percent = 50
        ),
        content = {
            Text(
                text = text,
                color = textColor,
                style = textStyle,
            )
        },
        colors = colors
    )
}
