/*
 * Reads the avatar_size dimension in pixels from the face pile view's resources when invoked.
 */
package flipboard.gui.comments

import app.R.dimen as DimenRes

internal class AvatarSizeProvider(private val view: OverlappingFacePileView) : Function0<Int> {
    override fun invoke(): Int {
        return view.resources.getDimensionPixelSize(DimenRes.avatar_size)
    }
}
