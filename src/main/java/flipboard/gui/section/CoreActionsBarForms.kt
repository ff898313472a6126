/*
 * Puts CoreActionsBar inside a horizontally padded Box for comment cards, leaving centerAllActions
 * and onDarkBackground at their defaults, so flip and share sit at the end in the light colours.
 */
package flipboard.gui.section

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * [CoreActionsBar] as the comment cards place it: with [isPaddingOn] it is inset 24dp more on each
 * side, to line up with the 32dp-inset content above it.
 */
@Composable
fun coreActionsBar(
    sections: CoreActionStates,
    isPaddingOn: Boolean,
    onMenuItemSelected: (CoreActionType, Boolean) -> Unit
) {
    // With padding on, the 24dp here plus the bar's own 8dp gives the 32dp edge; with it off, the
    // bar keeps only its 8dp.
    Box(modifier = Modifier.padding(horizontal = if (isPaddingOn) 24.dp else 0.dp)) {
        CoreActionsBar(sections, onCoreActionClick = onMenuItemSelected)
    }
}
