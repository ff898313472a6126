/*
 * Shows a failure message with title, subtitle and action button, picking logged-in or logged-out
 * text each time it is shown, and hides the whole view on request.
 */
package flipboard.gui.board

import android.view.View
import android.widget.TextView
import flipboard.gui.ViewBindings
import flipboard.service.FlipboardManager
import app.R

/*
* Shown when the home tab fails to load its data.
* Has a title, a subtitle and an action button.
 */
internal class LoadingFailedViewHolder(private val itemView: View, onActionClick: (view: View) -> Unit) {
    /**
     * Strings are resolved from the item view's resources, so they follow that view's
     * configuration.
     */
    private val loggedOutTitle by ViewBindings.withResources(itemView, R.string.home_tab_empty_content_title)
    private val loggedOutSubtitle by ViewBindings.withResources(itemView, R.string.home_tab_empty_content_subtitle)

    private val loggedInTitle by ViewBindings.withResources(itemView, R.string.home_tab_empty_content_title_logged_in)
    private val loggedInSubtitle by ViewBindings.withResources(itemView, R.string.home_tab_empty_content_subtitle_logged_in)

    private val titleView: TextView = itemView.findViewById(R.id.loading_failed_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.loading_failed_subtitle)

    private val actionButton: View = itemView.findViewById(R.id.loading_failed_action_button)

    /**
     * The click handler is attached once at construction and stays attached across hide and show
     * calls.
     */
    init {
        actionButton.setOnClickListener(onActionClick)
    }

    fun hide() {
        itemView.visibility = View.GONE
    }

    fun show() {
        // Login state is read on every show, so the text matches the current user even if they
        // signed in after the holder was created.
        val isLoggedIn = FlipboardManager.instance.currentUser.isLoggedIn
        titleView.text = if (isLoggedIn) loggedInTitle else loggedOutTitle
        subtitleView.text = if (isLoggedIn) loggedInSubtitle else loggedOutSubtitle
        itemView.visibility = View.VISIBLE
    }
}
