/*
 * Embeds a Compose action bar in a classic View hierarchy: Content wraps the composable
 * CoreActionsBar in Theme and passes it this view's properties. coreActionStates, centerAllActions
 * and backgroundAlwaysDark are Compose state, so View code that writes them triggers
 * recomposition.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import theme.Theme

/**
 * Main container for core actions (Like, Comment, Flip, Share) using Compose,
 * rendered inside ThemeHost
 */
class CoreActionsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractComposeView(context, attrs, defStyleAttr) {

    val coreActionStates by mutableStateOf(CoreActionStates())

    /**
     * Plain property, not Compose state, so assigning it does not by itself recompose. The handler
     * from FeedActionsViewModel.createCoreActionClickHandler reads the Boolean as a long-press
     * flag.
     */
    var onCoreActionClick: ((type: CoreActionType, liked: Boolean) -> Unit)? = null
    var centerAllActions by mutableStateOf(false)
    var backgroundAlwaysDark by mutableStateOf(false)

    @Composable
    override fun Content() {
        Theme {
            CoreActionsBar(
                coreActionStates = coreActionStates,
                centerAllActions = centerAllActions,
                onDarkBackground = backgroundAlwaysDark,
                onCoreActionClick = onCoreActionClick
            )
        }
    }
}
