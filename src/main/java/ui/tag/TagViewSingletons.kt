/*
 * Holds a reusable composable lambda that draws the pinned tag with a default modifier.
 */
package ui.tag

import androidx.compose.runtime.Composable
import app.R.drawable as IconIds
import app.R.string as StringIds

object TagViewSingletons {
    val pinnedTagView: @Composable () -> Unit = {
        TagViewComposables.TagView(state = TagViewState(StringIds.pinned, IconIds.pinned))
    }
}
