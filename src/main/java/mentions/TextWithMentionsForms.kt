package mentions

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import app.feed.item.Mention
import app.feed.item.MentionEditor

/**
 * [TextWithMentions] in the form the comment bubbles call: mention chips in [linkColor], and,
 * when [enabled], a tap on the text runs [onClick].
 */
@Composable
fun TextWithMentions(
    text: MentionEditor,
    modifier: Modifier = Modifier,
    style: TextStyle,
    color: Color,
    maxLines: Int = Int.MAX_VALUE,
    onMentionClick: (Mention) -> Unit,
    linkColor: Color,
    enabled: Boolean = false,
    onClick: (() -> Unit)? = null
) = TextWithMentions(
    mentionsString = text,
    modifier = if (enabled && onClick != null) modifier.clickable { onClick() } else modifier,
    textStyle = style,
    color = color,
    maxLines = maxLines,
    onMentionSelected = onMentionClick,
    chipContentColor = linkColor
)
