package typography

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import app.ui.typography.AutoSizeText

/**
 * The auto-sizing form of the expandable text: [text] starts at [fontSize] and shrinks (not
 * below [minFontSize]) to fit [maxHeight] and [maxLines]; [onExpand] runs on a tap on its "more".
 */
@Composable
fun ExpandableText(
    text: String,
    minFontSize: TextUnit,
    modifier: Modifier = Modifier,
    maxHeight: Dp? = null,
    color: Color,
    textStyle: TextStyle,
    fontSize: TextUnit = textStyle.fontSize,
    maxLines: Int = 1,
    lineHeightMultiplier: Float = 1f,
    onExpand: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) = AutoSizeText(
    text = text,
    minFontSize = minFontSize,
    modifier = modifier,
    maxHeight = maxHeight,
    color = color,
    textStyle = textStyle,
    fontSize = fontSize,
    maxLines = maxLines,
    lineHeightMultiplier = lineHeightMultiplier,
    onClick = onClick,
    onExpandClick = onExpand,
)
