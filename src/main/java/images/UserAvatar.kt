package images

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** A round avatar of [diameter] on [backgroundColor]: [ui.images.UserAvatar], falling back to [name]. */
@Composable
fun UserAvatar(
    diameter: Dp,
    name: String,
    url: String?,
    backgroundColor: Color,
    onClick: (() -> Unit)? = null
) = ui.images.UserAvatar(
    size = diameter,
    userDisplayName = name,
    imageUrl = url,
    modifier = Modifier.background(backgroundColor, CircleShape),
    onClick = onClick
)
