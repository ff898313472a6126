/*
 * AbstractComposeView hosts a composition and calls Content to draw it. @JvmOverloads generates
 * the one-, two- and three-argument constructors that layout inflation and Java callers use.
 */
package com.flipboard.ui.core.tag

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AbstractComposeView
import ui.tag.TagViewComposables

/** The "pinned" tag over a pinned item, as a view for layouts and view code (the composable is [TagViewComposables.PinnedItemTagView]). */
class PinnedItemTag @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AbstractComposeView(context, attrs, defStyleAttr) {
    @Composable
    override fun Content() {
        TagViewComposables.PinnedItemTagView()
    }
}
