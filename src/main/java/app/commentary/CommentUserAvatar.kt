package app.commentary

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ui.images.UserAvatar

/**
 * A comment author's avatar (see [UserAvatar]): the photo at [photoUrl], or one drawn from [name],
 * on [backgroundColor].
 */
@Composable
fun CommentUserAvatar(
    size: Dp,
    name: String,
    photoUrl: String?,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    borderWidth: Dp = 1.5.dp,
    onClick: (() -> Unit)? = null
) = UserAvatar(
    size = size,
    userDisplayName = name,
    imageUrl = photoUrl,
    modifier = modifier,
    borderColor = backgroundColor,
    borderWidth = borderWidth,
    onClick = onClick
)
