package button

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import app.ui.button.flIconButtonSized as appIconButtonSized

/** [app.ui.button.flIconButtonSized] under the argument names the comment menus use. */
@Composable
fun flIconButtonSized(
    icon: ImageVector,
    size: Dp,
    backgroundColor: Color,
    tint: Color,
    onClick: () -> Unit
) = appIconButtonSized(imageVector = icon, onClick = onClick, background = backgroundColor, size = size, tint = tint)
