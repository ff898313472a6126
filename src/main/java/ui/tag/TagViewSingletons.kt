package ui.tag

import androidx.compose.runtime.Composable
import resources.IconIds
import resources.StringIds

object TagViewSingletons {
    /**
     * Built once and shared, so every caller shows the same pinned tag.
     */
    val pinnedTagView: @Composable () -> Unit = {
        TagViewComposables.TagView(state = TagViewState(StringIds.pinned, IconIds.pinned))
    }
}
