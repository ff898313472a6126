/*
 * Handles what a status card offers on the people it shows. These are reporting an author,
 * blocking a user, and opening a profile. Each action first needs its target: a user id, or a
 * screen in front. Without it, the action returns and does nothing.
 */
package helpers

import android.view.View
import app.feed.Navigator
import app.feed.SocialHelper
import app.feed.getActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import rx.ResultSubscriber
import app.util.subscribeOnIo

/** What a status card offers on the people shown in it (its author and commenters). */
object SocialActions {

    /**
     * The author's options in [section]: reporting the author, after a confirmation. Without a
     * user id there is nobody to report, and nothing happens.
     */
    @JvmStatic
    fun openAuthorOptions(
        commentId: String,
        service: String,
        authorUserId: String?,
        authorUsername: String?,
        section: Section,
        item: FeedItem,
        view: View
    ) {
        val userId = authorUserId ?: return
        // The report flow runs in the activity hosting the tapped view, scoped to the given
        // section.
        SocialHelper.ReportHelper.reportAuthor(view.getActivity(), userId, authorUsername, section)
    }

    /** The user's options: blocking the user, whose comments then stop showing. */
    @JvmStatic
    fun openUserOptions(authorUserId: String?, view: View) {
        // With no id there is nobody to block, so nothing is sent.
        val userId = authorUserId ?: return
        // Sends a block request for this one user with the same service id that
        // FlapConfig.serviceName returns. It runs on the IO scheduler, and ResultSubscriber
        // receives the result.
        FlipboardManager.instance.flapClient.client
            .blockUsers(listOf(userId), "flipboard")
            .subscribeOnIo()
            .subscribe(ResultSubscriber())
    }

    /** Opens the user's profile over the app's current screen; with no screen in front, nothing opens. */
    @JvmStatic
    fun openUserProfile(service: String, authorUserId: String?, authorUsername: String?) {
        // The profile opens from whichever activity is in front when this runs, not from the
        // card's own view.
        val activity = FlipboardManager.instance.foregroundActivity ?: return
        Navigator.openProfile(activity, authorUserId, "layout")
    }
}
