/*
 * Opens a followed topic's section from the given activity and, on request, also shows the
 * add-magazine tip for it.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.service.Section
import app.feed.UserCommsManager

object TopicFollowHelper {
    fun openFollowedTopic(activity: FlipboardActivity, followedTopicSection: Section,
                          navFrom: String, showAddMagazineTip: Boolean) {
        // The section is opened either way; showAddMagazineTip only adds the add-to-home tip.
        SectionLauncher.forSection(followedTopicSection).open(activity, navFrom)
        // The tip is shown right after the open call returns, on the same activity.
        if (showAddMagazineTip) UserCommsManager.showAddMagazineTip(activity, followedTopicSection, navFrom)
    }
}
