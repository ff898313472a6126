/*
 * Fits ExpandableText to a collapsed flag that the caller owns: expanded is the inverse of
 * isCollapsed, and the single tap callback is chosen from the current state. The key around the
 * call makes Compose treat ExpandableText as new each time the flag flips, so anything it
 * remembers is dropped and the caller's value decides how the text opens.
 */
package design

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import app.ui.typography.ExpandableText

/**
 * Annotated [text] clamped to [maxLines] with a more/less suffix (see [ExpandableText]); shown
 * expanded while [isCollapsed] is false. Tapping the suffix calls [onExpand] when collapsed and
 * [onCollapse] when expanded.
 */
@Composable
fun ExpandableAnnotatedText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle,
    color: Color = style.color,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    padding: Dp? = null,
    maxLines: Int,
    lineHeight: TextUnit = TextUnit.Unspecified,
    isCollapsed: Boolean = true,
    onExpand: (() -> Unit)? = null,
    onCollapse: (() -> Unit)? = null
) {
    // Keyed on isCollapsed: the expanded state is taken up afresh each time the caller flips it.
    key(isCollapsed) {
    // A null padding adds no padding modifier at all. The callback passed is onExpand while
    // collapsed and onCollapse while expanded; either one may be null, and that null is what
    // ExpandableText receives.
    ExpandableText(
        annotatedString = text,
        modifier = if (padding != null) modifier.padding(padding) else modifier,
        inlineContent = inlineContent,
        textStyle = style,
        color = color,
        maxLines = maxLines,
        lineHeight = lineHeight,
        expanded = !isCollapsed,
        onExpandClick = if (isCollapsed) onExpand else onCollapse
    )
    }
}
