/*
 * Chooses how a tapped content item opens: its source in the browser, in-app within its section,
 * or on its own through Navigator.
 */
package flipboard.gui.section

import android.view.View
import app.feed.SocialHelper
import app.feed.item.ContentItem
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import app.feed.Navigator

/**
 * Opens a tapped item: in the browser when asked, else in-app from its section, or on its own when
 * the user holds no section for it.
 */
fun ContentItem<FeedItem>.openItem(
    section: Section?,
    pagesSinceLastAd: Int,
    activity: FlipboardActivity,
    openInBrowser: Boolean,
    clickedView: View?,
    navFrom: String,
) {
    // The browser flag wins even when a section is given. The section branch calls the openItem
    // overload that takes the item as its first argument, not this extension.
    when {
        openInBrowser -> SocialHelper.openItemSource(activity, legacyItem)
        section != null -> openItem(this, section, pagesSinceLastAd, activity = activity, wasPreselected = false, viewToAnimateFrom = clickedView, navFrom = navFrom)
        else -> Navigator.openFeedItem(activity, legacyItem, navFrom)
    }
}
