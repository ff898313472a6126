/*
 * Reads the avatar_overlap dimension in pixels from the face pile view's resources, giving how far
 * neighbouring avatars overlap.
 */
package flipboard.gui.comments

import app.R.dimen as DimenRes

internal class OverlapSizeProvider(private val view: OverlappingFacePileView) : Function0<Int> {
    override fun invoke(): Int {
        return view.resources.getDimensionPixelSize(DimenRes.avatar_overlap)
    }
}
