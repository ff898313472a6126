/*
 * Renders text whose mentions appear as clickable chips with an avatar, inside either Compose Text
 * or ExpandableAnnotatedText. splitByMentions cuts the MentionEditor text into segments that each
 * end just before a mention. buildAnnotatedText appends each segment followed by an inline-content
 * slot keyed by that mention's displayText. createInlineContent builds, under the same keys, a
 * chip whose placeholder size is measured with a shared Paint, so a chip only appears where its
 * key matches a slot. Each stage is remembered on its inputs, so a new MentionEditor recomputes
 * the segments, the text and the chips.
 */
package mentions

import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.Chip
import androidx.compose.material.ChipDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import ui.images.UserAvatar
import design.ExpandableAnnotatedText
import app.ui.typography.TypographyStyles
import app.feed.item.Mention
import app.feed.item.MentionEditor
import app.util.truncate
import app.R

@Composable
fun TextWithMentions(
    mentionsString: MentionEditor,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = TypographyStyles.LabelStyles.instance.captionRegular,
    color: Color = colorResource(R.color.text_primary),
    padding: Dp? = null,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: TextUnit = TextUnit.Unspecified,
    onMentionSelected: (Mention) -> Unit,
    avatarSize: Dp = 18.dp,
    chipBackgroundColor: Color = colorResource(R.color.mention_chip_background),
    chipContentColor: Color = Color.Black,
    chipTextStyle: TextStyle = TypographyStyles.OverlineStyles.instance.overline,
    expandable: Boolean = false,
    isCollapsed: Boolean = false,
    onExpand: (() -> Unit)? = null,
    onCollapse: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // This is remembered with no keys, so it keeps the font size taken from the first
    // composition's chipTextStyle and density.
    val paint = remember {
        Paint().apply {
            val typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
            this.typeface = typeface
            this.textSize = with(density) { chipTextStyle.fontSize.toPx() }
        }
    }

    // These remember blocks are keyed on their inputs, so they are rebuilt when those change.
    val mentions = remember(mentionsString) { splitByMentions(mentionsString) }
    val finalAnnotatedText = remember(mentions) { buildAnnotatedText(mentions) }

    // onMentionSelected is among the keys, so passing a new lambda instance rebuilds every chip.
    val inlineContent = remember(
        avatarSize, density, paint, chipBackgroundColor, chipContentColor,
        onMentionSelected, chipTextStyle, mentions
    ) {
        createInlineContent(
            avatarSize = avatarSize,
            density = density,
            paint = paint,
            chipBackgroundColor = chipBackgroundColor,
            chipContentColor = chipContentColor,
            onMentionSelected = onMentionSelected,
            textStyle = chipTextStyle,
            mentions = mentions
        )
    }

    // The expandable path is only taken when the line count is bounded. With the default
    // Int.MAX_VALUE, plain Text is used even if expandable is true.
    if (expandable && maxLines != Int.MAX_VALUE) {
        ExpandableAnnotatedText(
            text = finalAnnotatedText,
            modifier = modifier,
            style = textStyle,
            color = color,
            inlineContent = inlineContent,
            padding = padding,
            maxLines = maxLines,
            lineHeight = lineHeight,
            isCollapsed = isCollapsed,
            onExpand = onExpand,
            onCollapse = onCollapse
        )
    } else {
        Text(
            text = finalAnnotatedText,
            modifier = modifier,
            color = color,
            lineHeight = lineHeight,
            style = textStyle,
            inlineContent = inlineContent,
            maxLines = maxLines
        )
    }
}

/**
 * Splits the text into segments, each paired with the mention that follows it.
 * Text after the last mention is paired with no mention.
 */
private fun splitByMentions(s: MentionEditor): List<Pair<String, Mention?>> {
    val text = s.text

    // Collect mention positions, matched case-insensitively
    val mentionPositions = ArrayList<Triple<Int, Int, Mention>>()
    val result = ArrayList<Pair<String, Mention?>>()

    // Only the first case-insensitive occurrence of each mention is found. In "Hi @Ann and @ann",
    // the mention "@ann" matches at index 3 only, and a mention that does not occur at all is
    // dropped.
    for (mention in s.mentions) {
        val mentionText = mention.displayText
        val startIndex = text.indexOf(mentionText, ignoreCase = true)

        if (startIndex >= 0) {
            val endIndex = startIndex + mentionText.length
            mentionPositions.add(Triple(startIndex, endIndex, mention))
        }
    }

    // Sort by start position
    mentionPositions.sortWith { a, b -> compareValues(a.first, b.first) }

    // Build result sequence
    var currentIndex = 0
    // Matches that overlap an earlier one are skipped.
    for ((startIndex, endIndex, mention) in mentionPositions) {
        // Equal start positions keep their s.mentions order after the sort. For example, with
        // "@Ann" at 3..7 followed by "@Annie" at 3..9, the first match moves currentIndex to 7 and
        // the second is skipped because 3 < 7.
        if (startIndex < currentIndex) continue
        // Text before this mention, paired with the mention
        result.add(Pair(text.substring(currentIndex, startIndex), mention))

        currentIndex = endIndex
    }

    // Add remaining non-mention text after the last mention
    if (currentIndex < s.text.length) {
        // Text that ends with a mention gets no trailing null pair, and empty text yields an empty
        // list.
        result.add(Pair(s.text.substring(currentIndex, s.text.length), null))
    }

    return result
}

@OptIn(ExperimentalMaterialApi::class)
private fun createInlineContent(
    avatarSize: Dp,
    density: Density,
    paint: Paint,
    chipBackgroundColor: Color,
    chipContentColor: Color,
    onMentionSelected: (Mention) -> Unit,
    textStyle: TextStyle,
    mentions: List<Pair<String, Mention?>>
): Map<String, InlineTextContent> {
    val imageSize = avatarSize + 4.dp
    val imageSizeInSp = with(density) { imageSize.toSp() }
    val map = mutableMapOf<String, InlineTextContent>()
    for (pair in mentions) {
        // Plain trailing segments get no chip.
        val mention = pair.second ?: continue
        // The key must match the id used by appendInlineContent in buildAnnotatedText. Mentions
        // sharing a displayText share a single entry, and the last one written wins.
        val mentionId = mention.displayText
        val mentionedText = mention.userDisplayName.truncate(30)
        // The label is measured in pixels with the same string the chip displays, so the
        // placeholder width follows the text that is drawn.
        val bounds = Rect().also { paint.getTextBounds(mentionedText, 0, mentionedText.length, it) }
        // Chip width: measured label plus avatar and padding
        val chipWidth = with(density) { (bounds.width().toDp() + imageSize + 24.dp).toSp() }
        val count = chipWidth
        val align = PlaceholderVerticalAlign.Center
        // Placeholder takes TextUnit sizes, which is why both the width and the image-based height
        // are given in sp.
        val placeholder = Placeholder(count, imageSizeInSp, align)
        val composable: (@Composable (String) -> Unit) = { _ ->
            Chip(
                onClick = { onMentionSelected(mention) },
                colors = ChipDefaults.chipColors(
                    backgroundColor = chipBackgroundColor,
                    contentColor = chipContentColor
                ),
                leadingIcon = {
                    UserAvatar(
                        size = avatarSize,
                        userDisplayName = mention.userDisplayName,
                        imageUrl = mention.userAvatarUrl
                    )
                },
                content = {
                    Text(
                        text = mentionedText,
                        style = textStyle,
                        maxLines = 1
                    )
                }
            )
        }
        map[mentionId] = InlineTextContent(
            placeholder = placeholder,
            children = composable
        )
    }
    return map
}

private fun buildAnnotatedText(mentions: List<Pair<String, Mention?>>): AnnotatedString {
    val builder = AnnotatedString.Builder()
    for (pair in mentions) {
        val text = pair.first
        val mention = pair.second
        val processedText = if (mention != null) {
            text.replace(mention.displayText, "")
        } else {
            text
        }
        builder.append(processedText)
        if (mention != null) {
            // The displayText id links this slot to the chip map, and userDisplayName is given as
            // the slot's alternate text.
            builder.appendInlineContent(mention.displayText, mention.userDisplayName)
        }
    }
    return builder.toAnnotatedString()
}

/** Builds the text-with-mentions of a comment, as callers of [TextWithMentions] read it. */
object TextWithMentions {
    /** The comment's message with its mentioned users (see MentionEditor.toMentionEditor). */
    fun fromCommentary(commentary: com.flipboard.data.models.Commentary): MentionEditor =
        with(MentionEditor) { commentary.toMentionEditor() }
}
