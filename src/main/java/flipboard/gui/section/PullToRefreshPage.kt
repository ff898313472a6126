/*
 * Shows a pull-to-refresh page whose arrow turns and whose label changes when the refresh
 * threshold is crossed either way. setWillRefresh remembers the last state, and only a change of
 * state starts the animation and swaps the text.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import app.R.id as IdRes
import app.R.string as StringRes

class PullToRefreshPage(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    val textView: FLTextView by bindView(IdRes.pullToRefreshText)
    private val arrowView: View by bindView(IdRes.pullToRefreshArrow)
    /**
     * These ids are read only on the next state change, so assigning one does not update the text
     * already shown.
     */
    var stateOverFlipTextId = StringRes.pullToRefreshStateOverFlip
    var stateNotOverFlipTextId = StringRes.pullToRefreshStateNotOverFlip
    private var willRefresh = false

    fun setWillRefresh(willRefresh: Boolean) {
        // The guard keeps the rotations paired: each change to true adds 180 degrees and each
        // change to false removes them, so the arrow returns to its starting angle instead of
        // piling up turns on repeated calls.
        if (willRefresh == this.willRefresh) {
            return
        }
        this.willRefresh = willRefresh

        if (willRefresh) {
            arrowView.animate().rotationBy(180f).setDuration(300).start()
            textView.setText(stateOverFlipTextId)
        } else {
            arrowView.animate().rotationBy(-180f).setDuration(300).start()
            textView.setText(stateNotOverFlipTextId)
        }
    }
}
