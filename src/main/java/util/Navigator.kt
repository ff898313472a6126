/*
 * Thin static forwarders to app.feed.Navigator, imported as AppNavigator so the two objects of the
 * same name can be used side by side. Each method passes its arguments on unchanged and returns
 * the result.
 */
package util

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.feed.Navigator as AppNavigator

/** The item-screen forms of app.feed.Navigator under the names the item opener calls. */
object Navigator {

    /** The detail (item) screen for [itemId] in [sectionId]; each extra only when it has a value. */
    @JvmStatic
    fun createItemIntent(
        activity: Activity,
        itemId: String?,
        sectionId: String?,
        navFrom: String?,
        isSocialCard: Boolean = false,
        usageFilter: UsageEvent.Filter? = null
    ): Intent = AppNavigator.buildDetailIntentWithFilter(activity, itemId, sectionId, navFrom, isSocialCard, usageFilter)

    /**
     * Starts the item screen for a result under requestCode, from a prepared intent such as the
     * one createItemIntent builds.
     */
    @JvmStatic
    fun startItemActivity(activity: Activity, feedItem: FeedItem, section: Section, intent: Intent, requestCode: Int) =
        AppNavigator.startItemActivityForResult(activity, feedItem, section, intent, requestCode)

    /**
     * The same as startItemActivity, with an options Bundle passed on to the start call.
     */
    @JvmStatic
    fun startItemActivityWithOptions(activity: Activity, feedItem: FeedItem, section: Section, intent: Intent, requestCode: Int, options: Bundle?) =
        AppNavigator.startItemActivityForResultWithOptions(activity, feedItem, section, intent, requestCode, options)
}
