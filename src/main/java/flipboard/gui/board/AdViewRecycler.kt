/*
 * Removes each view of a placed ad from whatever parent holds it, so the views can be attached
 * elsewhere or dropped.
 */
package flipboard.gui.board

import android.view.View
import android.view.ViewGroup
import flipboard.service.AdManager2

/** Takes a placed ad's views off screen when the ad is replaced, dropped or reset. */
object AdViewRecycler {

    /** The ad's card and floating view leave their parents; an MRAID ad's web view is paused. */
    @JvmStatic
    fun recycle(placedAd: AdManager2.PlacedAd) {
        detach(placedAd.view)
        detach(placedAd.floater?.getView())
        placedAd.mraidView?.let {
            it.pause()
            detach(it)
        }
    }

    /**
     * A null view, or one without a ViewGroup parent, is skipped, so recycling twice does no harm.
     */
    private fun detach(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }
}
