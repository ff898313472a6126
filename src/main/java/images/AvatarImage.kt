package images

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import ui.images.UserAvatar

/** A round avatar of [imageSize]: [ui.images.UserAvatar], with the description as the name it falls back to. */
@Composable
fun AvatarImage(
    imageSize: Dp,
    contentDescription: String,
    imageUrl: String?,
    modifier: Modifier = Modifier
) = UserAvatar(size = imageSize, userDisplayName = contentDescription, imageUrl = imageUrl, modifier = modifier)
