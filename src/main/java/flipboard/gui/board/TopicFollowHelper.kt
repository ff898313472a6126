package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import app.feed.UserCommsManager

object TopicFollowHelper {
    fun openFollowedTopic(activity: FlipboardActivity, followedTopicSection: Section,
                          navFrom: String, showAddMagazineTip: Boolean) {
        // With showAddMagazineTip false this call has no effect, and the section itself is not
        // opened here.
        if (showAddMagazineTip) UserCommsManager.showAddMagazineTip(activity, followedTopicSection, navFrom)
    }
}
