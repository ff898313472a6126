/*
 * Holds the drawer's list and, on demand, a spinner and a message text that take the list's place.
 * The adapter is built together with the view, so the view's context must be an activity of the
 * type the adapter takes, or the cast throws. The adapter is attached to the inflated ListView
 * once inflation finishes. showMessage hides the list, adds the spinner and the text on its first
 * call, and reuses them on later calls.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import app.R
import flipboard.activities.FlipboardActivity

/**
 * The list of one content drawer page (layout content_drawer): its rows are in [adapter]; a
 * message takes the list's place when there is nothing to show.
 */
class ContentDrawerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    @JvmField
    val adapter = ContentDrawerAdapter(context as FlipboardActivity, ArrayList(), null, false)

    /** Key of the page of lists the rows came from. */
    var pageKey: String? = null

    /**
     * Lazy so that the lookup runs after inflation has added the layout's children; reading it
     * earlier would fail.
     */
    private val listView: ListView by lazy { findViewById(R.id.content_drawer_list) }
    private var messageView: TextView? = null
    private var progressView: ProgressBar? = null

    init {
        orientation = VERTICAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        listView.adapter = adapter
    }

    /** Shows [messageRes] instead of the list, with a spinner when [showProgress]. */
    fun showMessage(messageRes: Int, showProgress: Boolean) {
        listView.visibility = View.GONE
        // Created and added on the first call only, after the layout's own children.
        val progress = progressView ?: ProgressBar(context).also {
            progressView = it
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
        }
        progress.visibility = if (showProgress) View.VISIBLE else View.GONE
        val message = messageView ?: TextView(context).also {
            messageView = it
            it.gravity = Gravity.CENTER
            // A zero height with weight 1 lets the message fill the space left below the spinner.
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }
        message.setText(messageRes)
        message.visibility = View.VISIBLE
    }
}
