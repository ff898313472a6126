/*
 * Compose helpers for loading images with Coil. AsyncImageGif passes its arguments to Coil's
 * AsyncImage, using a loader whose components come from AvatarPalette. UserAvatar draws a circular
 * avatar. A drawable generated from the display name and pixel size serves as its placeholder and
 * error image, and becomes the model itself when imageUrl is null.
 */
package ui.images

import android.graphics.drawable.Drawable

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import app.time.AvatarPalette

import coil.ComponentRegistry
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter

import app.R

@Composable
fun AsyncImageGif(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    transform: (AsyncImagePainter.State) -> AsyncImagePainter.State = AsyncImagePainter.DefaultTransform,
    onState: ((AsyncImagePainter.State) -> Unit)? = null,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1.0f,
    colorFilter: ColorFilter? = null,
    filterQuality: FilterQuality = DrawScope.DefaultFilterQuality
) {
    // Image loader whose components are registered by AvatarPalette
    val loaderBuilder = ImageLoader.Builder(LocalContext.current)
    val componentsBuilder = ComponentRegistry.Builder()
    // AvatarPalette adds its components to the registry before build, so they reach the loader
    // that AsyncImage uses.
    AvatarPalette.registerComponents(componentsBuilder)
    val imageLoader = loaderBuilder.components(componentsBuilder.build()).build()
    AsyncImage(
        model,
        contentDescription,
        imageLoader,
        modifier,
        transform,
        onState,
        alignment,
        contentScale,
        alpha,
        colorFilter,
        filterQuality
    )
}

@Composable
fun UserAvatar(
    size: Dp,
    userDisplayName: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    borderColor: Color = colorResource(R.color.avatar_border),
    borderWidth: Dp = 1.5.dp,
    showBorder: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // Converts size to whole pixels for the current density; for example, 40.dp at density 2.0
    // gives 80.
    val sizePx = with(LocalDensity.current) { size.toPx() }.toInt()
    // Keyed on the name and the pixel size, so the drawable is rebuilt only when one of them
    // changes, not on every recomposition.
    val avatarState = remember(userDisplayName, sizePx) {
        mutableStateOf(AvatarPalette.avatarDrawableFactory().invoke(userDisplayName, sizePx))
    }
    // The background shows as a ring around the inner image, which is inset by borderWidth on each side
    var avatarModifier = modifier
        .clip(CircleShape)
        .size(size)
        .background(if (showBorder) Color.White else borderColor)
    // The avatar is made clickable only when a handler is given, so avatars without onClick get no
    // click ripple or click semantics.
    if (onClick != null) {
        avatarModifier = avatarModifier.clickable { onClick?.invoke() }
    }
    Box(modifier = avatarModifier, contentAlignment = Alignment.Center) {
        // For example, size 40.dp with the default 1.5.dp border gives a 37.dp image. With a null
        // imageUrl, the generated drawable is loaded directly.
        AsyncImage(
            model = imageUrl ?: resolveDrawable(avatarState),
            contentDescription = userDisplayName,
            modifier = Modifier.clip(CircleShape).size(size - 2 * borderWidth),
            placeholder = rememberAsyncImagePainter(resolveDrawable(avatarState)),
            error = rememberAsyncImagePainter(resolveDrawable(avatarState))
        )
    }
}

/**
 * Reading the state's value during composition makes UserAvatar recompose whenever that drawable
 * state changes.
 */
private fun resolveDrawable(state: MutableState<Drawable>): Drawable = state.value
