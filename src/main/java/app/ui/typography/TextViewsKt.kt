/*
 * Composables for text that either shrinks to fit or collapses behind a tappable suffix, plus two
 * font helpers. AutoSizeText lowers its font size one layout pass at a time until the last line is
 * no longer ellipsized or the minimum is reached, then hands over to ExpandableText. The String
 * ExpandableText wraps its text in an AnnotatedString and delegates to the annotated variant. That
 * variant finds overflow in onTextLayout, stores the offset where visible text ends, and rebuilds
 * the displayed text with a suffix on the next composition. Its tap handler reads the stored
 * layout and offset to tell a tap on the text from a tap on the suffix.
 */
package app.ui.typography

import android.content.Context
import android.graphics.Typeface
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import app.R
import kotlin.math.max
import kotlin.math.min

/**
 * Text that shrinks its font size by [scaleFactor] on every layout pass while its last line is
 * ellipsized, down to [minFontSize]. Once the minimum size is reached the text is shown as an
 * [ExpandableText] instead. The text fades in once it is ready to be drawn.
 */
@Composable
fun AutoSizeText(
    text: String,
    minFontSize: TextUnit,
    modifier: Modifier = Modifier,
    maxHeight: Dp? = null,
    color: Color = colorResource(R.color.text_primary),
    textStyle: TextStyle = LocalTextStyle.current,
    fontSize: TextUnit = textStyle.fontSize,
    maxLines: Int = 1,
    scaleFactor: Float = 0.8f,
    lineHeightMultiplier: Float = 1f,
    onClick: (() -> Unit)? = null,
    onExpandClick: (() -> Unit)? = null,
) {
    // Remembered without keys, so the shrunk size survives recomposition; only onTextLayout lowers
    // it.
    var textSize by remember { mutableStateOf(fontSize) }
    // Gates both the fade-in and further shrinking: once true, an ellipsized layout no longer
    // reduces the size.
    var readyToDraw by remember { mutableStateOf(false) }
    var reachedMinSize by remember { mutableStateOf(false) }
    var possibleMaxLines by remember { mutableStateOf(maxLines) }
    // Layouts made at oversized font sizes are drawn at alpha 0, so the stepwise shrinking is not
    // visible.
    val alpha by animateFloatAsState(if (readyToDraw) 1f else 0f)

    maxHeight?.let {
        val lineHeightPx = with(LocalDensity.current) { (textSize * lineHeightMultiplier).toPx() }
        // Recomputed on every composition, so a smaller textSize can allow more lines. For
        // example, 50dp of height, 16sp text and a multiplier of 1.25 give 20sp lines; at font
        // scale 1, 50 / 20 = 2.5 truncates to 2, is capped by maxLines and is kept at least 1.
        possibleMaxLines = max(min((with(LocalDensity.current) { it.toPx() } / lineHeightPx).toInt(), maxLines), 1)
    }

    // Exact equality holds here because reachedMinSize is only set in the same step that clamps
    // newSize to minFontSize.
    if (textSize == minFontSize && reachedMinSize) { // finished scaling down
        ExpandableText(
            text = text,
            modifier = modifier.alpha(alpha),
            textStyle = textStyle,
            color = color,
            fontSize = textSize,
            maxHeight = maxHeight,
            maxLines = possibleMaxLines,
            lineHeight = textSize * lineHeightMultiplier,
            onClick = onClick,
            onExpandClick = onExpandClick,
        )
    } else {
        Text(
            text = text,
            modifier = modifier.alpha(alpha).clickable { onClick?.invoke() },
            color = color,
            fontSize = textSize,
            lineHeight = textSize * lineHeightMultiplier,
            overflow = TextOverflow.Ellipsis,
            maxLines = possibleMaxLines,
            onTextLayout = { textLayoutResult ->
                if (textLayoutResult.isLineEllipsized(textLayoutResult.lineCount - 1) && !readyToDraw) {
                    // Each ellipsized pass multiplies the size. For example, 20sp becomes 16sp and
                    // then 12.8sp; with a 12sp minimum the next step, 10.24sp, is clamped to 12sp.
                    // Writing textSize triggers recomposition and another layout pass.
                    var newSize = textSize * scaleFactor
                    if (newSize <= minFontSize) { // cannot go further down
                        reachedMinSize = true
                        readyToDraw = true
                        newSize = minFontSize
                    }
                    textSize = newSize
                } else {
                    // The text fits, or scaling has already stopped, so the current layout is
                    // shown.
                    readyToDraw = true
                }
            },
            style = textStyle,
        )
    }
}

/**
 * Renders [text] clamped to [maxLines] (or to the line count that fits [maxHeight]) and appends
 * "  ...[suffixText]" when it overflows, or "  [expandText]" once expanded.
 */
@Composable
fun ExpandableText(
    text: String,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    color: Color = textStyle.color,
    fontSize: TextUnit = textStyle.fontSize,
    maxHeight: Dp? = null,
    maxLines: Int = 1,
    lineHeight: TextUnit = TextUnit.Unspecified,
    suffixText: String = stringResource(R.string.expandable_text_more),
    suffixStyle: SpanStyle = SpanStyle(
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = TypographyStyles.primaryStyles,
        baselineShift = BaselineShift(0.1f),
    ),
    expandText: String = stringResource(R.string.expandable_text_less),
    expandStyle: SpanStyle = suffixStyle,
    expanded: Boolean = false,
    onClick: (() -> Unit)? = null,
    onExpandClick: (() -> Unit)? = null,
) {
    // Wraps the plain string without spans and passes every other argument through unchanged.
    ExpandableText(
        annotatedString = AnnotatedString(text),
        modifier = modifier,
        textStyle = textStyle,
        color = color,
        fontSize = fontSize,
        maxHeight = maxHeight,
        maxLines = maxLines,
        lineHeight = lineHeight,
        suffixText = suffixText,
        suffixStyle = suffixStyle,
        expandText = expandText,
        expandStyle = expandStyle,
        expanded = expanded,
        onClick = onClick,
        onExpandClick = onExpandClick,
    )
}

/**
 * Annotated-text variant of [ExpandableText]. Tapping the visible text invokes [onClick]; tapping
 * the suffix invokes [onExpandClick], or toggles the expanded state when it is null.
 */
@Composable
fun ExpandableText(
    annotatedString: AnnotatedString,
    modifier: Modifier = Modifier,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    textStyle: TextStyle = LocalTextStyle.current,
    color: Color = textStyle.color,
    fontSize: TextUnit = textStyle.fontSize,
    maxHeight: Dp? = null,
    maxLines: Int = 1,
    lineHeight: TextUnit = TextUnit.Unspecified,
    suffixText: String = stringResource(R.string.expandable_text_more),
    suffixStyle: SpanStyle = SpanStyle(
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = TypographyStyles.primaryStyles,
        baselineShift = BaselineShift(0.1f),
    ),
    expandText: String = stringResource(R.string.expandable_text_less),
    expandStyle: SpanStyle = suffixStyle,
    expanded: Boolean = false,
    onClick: (() -> Unit)? = null,
    onExpandClick: (() -> Unit)? = null,
) {
    // Its full length, two spaces plus three dots plus suffixText, is cut from the visible
    // characters to make room for the suffix.
    val collapsedSuffix = "  ...$suffixText"
    val expandedSuffix = "  $expandText"
    // Written while displayText is built; the tap handler compares layout offsets against it to
    // separate text taps from suffix taps.
    var truncatedLength by remember { mutableStateOf(0) }
    // Ensures the expanded argument is applied only once, the first time overflow is detected.
    // Later changes to that argument have no effect.
    var initialExpandApplied by remember { mutableStateOf(false) }
    var isExpanded by remember { mutableStateOf(false) }
    // Only ever set to true, so once overflow has been seen the text keeps a suffix, collapsed or
    // expanded.
    var textIsEllipsized by remember { mutableStateOf(false) }
    // Character offset where the last visible line ends in a collapsed layout that overflowed.
    var lastMaxLineChars by remember { mutableStateOf(0) }
    var possibleMaxLines by remember { mutableStateOf(maxLines) }
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }

    maxHeight?.let {
        val lineHeightPx = with(LocalDensity.current) { lineHeight.toPx() }
        possibleMaxLines = max(min((with(LocalDensity.current) { it.toPx() } / lineHeightPx).toInt(), maxLines), 1)
    }

    val textModifier = modifier
        .fillMaxWidth()
        .animateContentSize()
        .pointerInput(onClick) {
            // Taps arriving before the first layout are ignored, because textLayout is still null.
            detectTapGestures(onTap = { offset ->
                textLayout?.let { layout ->
                    // taps before the cut-off point belong to the text, the rest to the suffix;
                    // text that fits has no suffix, so every tap belongs to the text
                    if (!textIsEllipsized || layout.getOffsetForPosition(offset) < truncatedLength) {
                        onClick?.invoke()
                    } else if (onExpandClick != null) {
                        onExpandClick.invoke()
                    } else {
                        // Recomposes with unlimited lines and the expand suffix, or back to the
                        // clamped form.
                        isExpanded = !isExpanded
                    }
                }
            })
        }

    // On the first composition textIsEllipsized is false, so the full text is laid out. Only after
    // onTextLayout reports overflow does the next composition build the truncated form.
    val displayText = buildAnnotatedString {
        if (textIsEllipsized) {
            if (!isExpanded) {
                // make room for the suffix and drop trailing blanks and dots before it
                val endStr = annotatedString.subSequence(0, lastMaxLineChars).toString()
                    .dropLast(collapsedSuffix.length)
                    .dropLastWhile { it.isWhitespace() || it == '.' }
                // For example, if the last visible line ends at 40 and the collapsed suffix is 10
                // characters, the first 30 characters are kept. Trailing spaces and dots are then
                // stripped, so "word. " ends at "word". If the suffix is longer than the visible
                // text, the result is empty.
                val length = endStr.length
                truncatedLength = length
                // subSequence of the AnnotatedString keeps the span styles that fall inside the
                // kept range.
                append(annotatedString.subSequence(0, length))
                withStyle(suffixStyle) {
                    append(collapsedSuffix)
                }
            } else {
                append(annotatedString)
                withStyle(expandStyle) {
                    append(expandedSuffix)
                }
            }
        } else {
            append(annotatedString)
        }
    }

    Text(
        text = displayText,
        modifier = textModifier,
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        maxLines = if (isExpanded) Int.MAX_VALUE else possibleMaxLines,
        inlineContent = inlineContent,
        onTextLayout = { textLayoutResult ->
            textLayout = textLayoutResult
            if (!isExpanded && textLayoutResult.hasVisualOverflow) {
                // The check is skipped while expanded, so an expanded layout never overwrites the
                // stored cut-off offset.
                textIsEllipsized = true
                // getLineEnd on the last line gives the offset just past the last visible
                // character of this collapsed layout.
                lastMaxLineChars = textLayoutResult.getLineEnd(textLayoutResult.lineCount - 1)
                // Applies the initial expanded request only after overflow is confirmed, since
                // text that fits never gets a suffix to expand.
                if (expanded && !initialExpandApplied) {
                    initialExpandApplied = true
                    isExpanded = true
                }
            }
        },
        style = textStyle,
    )
}

/** Converts this value in dp into a text size. */
val Int.textDp: TextUnit
    @Composable
    get() = with(LocalDensity.current) { this@textDp.dp.toSp() }

/** Loads the app font matching this style's font weight, or null when there is none. */
private fun TextStyle.toTypeface(context: Context): Typeface? {
    // FontWeight compares by weight value, so FontWeight(500) matches Medium. Weights not listed
    // here, such as Thin, and a null fontWeight fall through to null.
    val fontRes = when (fontWeight) {
        FontWeight.Medium -> R.font.font_medium
        FontWeight.Bold -> R.font.font_bold
        FontWeight.Black -> R.font.font_black
        FontWeight.ExtraBold -> R.font.font_extra_bold
        FontWeight.Light -> R.font.font_light
        FontWeight.Normal -> R.font.font_regular
        FontWeight.SemiBold -> R.font.font_semi_bold
        else -> null
    }
    // ResourcesCompat.getFont loads the font resource synchronously. A null fontRes skips the
    // lookup and returns null.
    return fontRes?.let { ResourcesCompat.getFont(context, it) }
}
