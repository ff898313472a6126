/*
 * Provides three small Compose buttons that take their click handler, modifier and colors from the
 * caller. A color left as Color.Unspecified makes Text use its style's or the surrounding content
 * color and makes Icon draw without a tint. enabled defaults to true.
 */
package components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A text-only button in [color]. */
@Composable
fun LabelButton(onClick: () -> Unit, text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    TextButton(onClick = onClick, modifier = modifier) {
        Text(text = text, color = color, fontWeight = FontWeight.Bold)
    }
}

/** An icon button tinted with [tint]. */
@Composable
fun IconActionButton(icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier, tint: Color = Color.Unspecified, enabled: Boolean = true) {
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // A null contentDescription makes screen readers skip the icon, so the button has no
        // spoken label of its own.
        Icon(imageVector = icon, contentDescription = null, tint = tint)
    }
}

/** An icon from [iconRes] followed by [label], both in [color]. */
@Composable
fun IconLabelButton(iconRes: Int, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, label: String = "", color: Color = Color.Unspecified) {
    // clickable comes before padding, so the 8 dp of padding lies inside the touch area and
    // enlarges it.
    Row(
        modifier = modifier.clickable(enabled = enabled, onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty label gives a null description, so the icon counts as decorative; otherwise the
        // label also serves as its description.
        Icon(painter = painterResource(iconRes), contentDescription = label.ifEmpty { null }, tint = color, modifier = Modifier.size(20.dp))
        // The text and its 4 dp gap appear only for a non-empty label, which leaves an icon-only
        // button otherwise.
        if (label.isNotEmpty()) Text(text = label, color = color, modifier = Modifier.padding(start = 4.dp))
    }
}
