/*
 * Draws a compact label with Compose: an optional icon and uppercase text on a colored background.
 * All resource ids come from a TagViewState. PinnedItemTagView is a preset that supplies the
 * pinned text and icon.
 */
package ui.tag

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Box
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.typography.TypographyStyles
import java.util.Locale
import app.R.drawable as IconIds
import app.R.string as StringIds

object TagViewComposables {
    @Composable
    fun PinnedItemTagView(modifier: Modifier = Modifier,) = TagView(modifier,TagViewState(StringIds.pinned, IconIds.pinned))



    @Composable
    fun TagView(
        modifier: Modifier = Modifier,
        state: TagViewState
    ) {
        // Colors are resolved from resource ids on each composition. The text color also tints the
        // icon so the two always match.
        val bgColor = colorResource(state.backgroundColorResId)
        val textColor = colorResource(state.textColorResId)
        Box(modifier = modifier.background(bgColor)) {
            Row(
                modifier = Modifier.padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,

                ) {
                // Any icon id shows the pinned icon
                state.iconResId?.run {
                    val painter = painterResource(IconIds.pinned)

                    Icon(
                        painter = painter,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = textColor


                    )
                }

                // Uppercasing with Locale.ROOT makes the result independent of the device locale;
                // in a Turkish locale, for example, "i" would otherwise become a dotted capital.
                val text = stringResource(state.textResId).uppercase(Locale.ROOT)
                // With an icon, the 2dp start padding keeps the text close to it. Without one, the
                // text sits 8dp from the edge: 4dp of Row padding plus 4dp of start padding.
                Text(
                    text = text,
                    modifier = Modifier.padding(start = if (state.iconResId != null) 2.dp else 4.dp, end = 4.dp),
                    color = textColor,
                    style = TypographyStyles.BodyStyles.bodyMedium

                )
            }
        }

    }
}
