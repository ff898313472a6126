/*
 * Renders a status text with mention chips. It wraps TextWithMentions and adds an optional height
 * cap and an optional tap on the whole text. Expansion is left to TextWithMentions through
 * expandable and onExpand.
 */
package mentionviews

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import app.feed.item.Mention
import app.feed.item.MentionEditor
import mentions.TextWithMentions

/**
 * A status text with clickable mention chips ([TextWithMentions]), held to [maxHeight] when one is
 * given; a tap elsewhere on the text runs [onClick].
 */
@Composable
fun MentionText(
    text: MentionEditor,
    modifier: Modifier,
    textStyle: TextStyle,
    color: Color,
    maxHeight: Dp?,
    maxLines: Int,
    lineHeight: TextUnit,
    onMentionSelected: (Mention) -> Unit,
    avatarSize: Dp,
    chipBackgroundColor: Color,
    mentionStyle: TextStyle,
    expandable: Boolean = false,
    onExpand: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null
) {
    // heightIn only sets a maximum, so shorter text keeps its own height. A null maxHeight leaves
    // the height uncapped.
    var textModifier = if (maxHeight != null) modifier.heightIn(max = maxHeight) else modifier
    // Without onClick, no clickable modifier is added, so the text gets no click handling or
    // ripple.
    if (onClick != null) {
        textModifier = textModifier.clickable { onClick() }
    }
    // mentionStyle becomes the chip text style, and chip taps are reported through
    // onMentionSelected.
    TextWithMentions(
        mentionsString = text,
        modifier = textModifier,
        textStyle = textStyle,
        color = color,
        maxLines = maxLines,
        lineHeight = lineHeight,
        onMentionSelected = onMentionSelected,
        avatarSize = avatarSize,
        chipBackgroundColor = chipBackgroundColor,
        chipTextStyle = mentionStyle,
        expandable = expandable,
        onExpand = onExpand
    )
}
