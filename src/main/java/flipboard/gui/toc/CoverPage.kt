/*
 * A plain FrameLayout whose only added behavior is hide, which sets GONE so the page also takes no
 * layout space.
 */
package flipboard.gui.toc

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The cover page of the tablet contents pager (layout `cover_page`); TocPager hides it until it
 * has content to show.
 */
class CoverPage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    fun hide() {
        visibility = GONE
    }
}
