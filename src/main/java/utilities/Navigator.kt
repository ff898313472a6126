/*
 * Profile actions for a section's overflow menu. Each one looks up what it needs from the section
 * or its profile link and hands off to the app's navigation, user-state or reporting helpers.
 */
package utilities

import android.app.Activity
import app.feed.SocialHelper
import flipboard.model.FeedSectionLink
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** The section screen's overflow actions on a profile: open it, mute or unmute its author, report them. */
object Navigator {
    /** Opens the profile that [profileSectionLink] points at (the user's own profile page, or another user's). */
    fun openProfile(activity: Activity, profileSectionLink: FeedSectionLink) =
        app.feed.Navigator.openProfile(activity, profileSectionLink.userID, "layout")

    /** Mutes the author of the profile [section], or unmutes them when they are muted. */
    fun toggleMute(section: Section, activity: Activity) {
        // The muted check uses the profile link's user id. The link's other fields fill the
        // MutedAuthor record that unmuteAuthors takes.
        val userManager = FlipboardManager.instance.currentUser
        // A section without a profile link does nothing.
        val profileSectionLink = section.meta.profileSectionLink ?: return
        if (userManager.isAuthorMuted(profileSectionLink.userID)) {
            val mutedAuthor = UserState.MutedAuthor().apply {
                authorID = profileSectionLink.userID
                authorUsername = profileSectionLink.username
                authorDisplayName = profileSectionLink.title
                serviceName = profileSectionLink.service
            }
            // unmuteAuthors takes a list, so the single author is wrapped in one.
            userManager.unmuteAuthors(listOf(mutedAuthor))
        } else {
            userManager.muteFollowedAuthor(profileSectionLink)
        }
    }

    /**
     * Groups the report action under Navigator, so callers write Navigator.Reporter.report.
     */
    object Reporter {
        /** Reports the user [ownerId] (who owns the content of [section]). */
        fun report(activity: Activity, ownerId: String, authorUsername: String?, section: Section) =
            SocialHelper.ReportHelper.reportAuthor(activity, ownerId, authorUsername, section)
    }
}
