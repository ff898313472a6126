/*
 * Builds and launches a Chrome Custom Tab for a feed item. It wires the tab's toolbar, action
 * button and menu entries to pending intents that reopen app screens for sharing and comments.
 * openInCustomTab assembles the CustomTabsIntent and logs an item-enter usage event. It then
 * stores a callback on the activity that later logs the time spent, and hands the intent to
 * CustomTabsHelper with a handler that opens the item in the app. The three pending-intent
 * builders use the same request code and flags, and createIconBitmap renders drawables into the
 * bitmaps the tab builder needs.
 */
package flipboard.gui.section

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import app.feed.CustomTabsHelper
import app.feed.item.PostItem
import app.util.PendingIntentCompat
import app.util.getColor
import app.util.getDrawable
import flipboard.activities.BaseActivity
import flipboard.activities.CommentsActivity
import flipboard.activities.ShareActivity
import flipboard.model.FeedItem
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.usage.UsageEvent
import tracking.UsageTracker
import share.ItemShareText
import app.R.anim as AnimRes
import app.R.color as ColorRes2
import app.R.drawable as DrawableRes
import app.R.string as StringRes

/**
 * A helper class for [openInCustomTab].
 */
object ArticleShareHelper {

    fun openInCustomTab(
        item: PostItem<FeedItem>,
        section: Section,
        pushItem: Int,
        activity: BaseActivity,
        isCoverItem: Boolean,
        coverView: View?,
        navFrom: String,
        filter: UsageEvent.Filter?
    ) {
        // Every option below is applied to this one builder, and build() at the end turns it into
        // the intent; a setting added after that call would not reach the tab.
        val customTabsIntent = CustomTabsIntent.Builder(activity.customTabsSession)
            .setToolbarColor(getColor(activity, ColorRes2.custom_tab_primary))

        // Custom enter and exit animations are set only on phones; other devices keep the
        // browser's default transitions.
        if (FlipboardManager.instance.isPhone) {
            customTabsIntent.setStartAnimations(activity, AnimRes.custom_tab_open_enter, AnimRes.custom_tab_open_exit)
            customTabsIntent.setExitAnimations(activity, AnimRes.custom_tab_close_enter, AnimRes.custom_tab_close_exit)
        }

        // The action button opens the intent-share screen with navFrom fixed to "detail", whatever
        // navFrom the caller passed.
        val pendingSaveAction = createIntentSharePendingIntent(activity, item, section, "detail")
        customTabsIntent.setActionButton(
            createIconBitmap(activity, DrawableRes.ic_custom_tab_action),
            activity.getString(StringRes.custom_tab_action),
            pendingSaveAction
        )

        // Share
        customTabsIntent.addMenuItem(
            activity.getString(StringRes.share),
            createSharePendingIntent(activity, item.sourceUrl)
        )

        // Comments
        customTabsIntent.addMenuItem(
            activity.getString(StringRes.comments),
            createCommentsPendingIntent(activity, section, item.data, navFrom, filter)
        )

        customTabsIntent.setCloseButtonIcon(createIconBitmap(activity, DrawableRes.ic_custom_tab_close))
        customTabsIntent.setSecondaryToolbarColor(getColor(activity, ColorRes2.custom_tab_secondary))

        val customTabsIntentDone = customTabsIntent.build()

        // The enter event is submitted before the tab opens; target_id carries the topic tag of
        // the item's topic section link, or null when the item has none.
        val enteredEvent = UsageTracker.create(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.enter,
            section,
            item.data,
            null
        )
        enteredEvent.set(
            UsageEvent.CommonEventData.target_id,
            item.data.topicSectionLink?.topicTag
        )
        enteredEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        // The filter is attached only when the caller supplied one, so events from unfiltered
        // feeds carry no filter value.
        if (filter != null) {
            enteredEvent.set(UsageEvent.CommonEventData.filter, filter)
        }

        enteredEvent.submit(true)

        // Elapsed realtime keeps counting through deep sleep and ignores wall-clock changes, so
        // the duration measured later cannot go negative from a clock adjustment.
        val startTime = SystemClock.elapsedRealtime()
        // The timing callback is stored on the activity instead of being run here, so the viewed
        // event is sent only when the activity releases it.
        activity.pendingCallback = flipboard.activities.FlipboardActivity.Releasable { submitViewedTime(startTime, section, item) }

        val shareText = ItemShareText.create(item)

        // Prefers the AMP URL when the item has one. The trailing lambda runs when the tab reports
        // a followed link and reopens this item inside the app.
        CustomTabsHelper.openCustomTab(
            activity,
            customTabsIntentDone,
            Uri.parse(item.ampUrl ?: item.sourceUrl),
            shareText
        ) { context, uri ->
            openArticleFromLink(item, section, pushItem, activity, isCoverItem, coverView, navFrom, context, uri)
        }
    }

    /**
     * Opens the item in the app when the custom tab reports a followed link.
     */
    private fun openArticleFromLink(
        item: PostItem<FeedItem>,
        section: Section,
        pushItem: Int,
        activity: BaseActivity,
        isCoverItem: Boolean,
        coverView: View?,
        navFrom: String,
        context: Context?,
        uri: Uri?,
    ) {
        openItem(
            item,
            section,
            pushItem,
            null,
            activity,
            isCoverItem,
            coverView,
            navFrom
        )
    }

    /**
     * Reads the user preference, returning false when the key has never been written.
     */
    fun isUseCustomTabsEnabled() =
        AppPreferences.sharedPreferences.getBoolean("pref_key_use_chrome_custom_tabs", false)

    /**
     * FLAG_CANCEL_CURRENT cancels any existing matching pending intent before this one is created,
     * so a reopened tab never fires with extras left from an earlier item.
     */
    private fun createIntentSharePendingIntent(
        activity: BaseActivity,
        item: PostItem<FeedItem>,
        section: Section,
        navFrom: String
    ): PendingIntent = PendingIntent.getActivity(
        activity.applicationContext,
        7777,
        IntentShareActivity.createIntent(activity, section, item, navFrom),
        PendingIntentCompat.withMutability(PendingIntent.FLAG_CANCEL_CURRENT, false)
    )

    private fun submitViewedTime(
        startTime: Long,
        section: Section,
        item: PostItem<FeedItem>
    ) {
        // Example: starting at 120000 ms and releasing at 135500 ms gives 15500 ms. That value is
        // posted on the section bus under the section's remoteId and set as time_spent on the
        // viewed event.
        val timeSpent = SystemClock.elapsedRealtime() - startTime
        SectionViewUsageTracker.bus.post(SectionTimeSpent(section.remoteId, timeSpent))
        val leftEvent = UsageTracker.create(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.viewed,
            section,
            item.data,
            null
        )
        leftEvent.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        leftEvent.submit()
    }

    /**
     * The shared text is the item's source URL, which may be null. The two string keys mark the
     * share as coming from the detail view and from a custom tab.
     */
    private fun createSharePendingIntent(activity: BaseActivity, sourceUrl: String?): PendingIntent {
        val shareActivity = Intent(activity, ShareActivity::class.java)
            .apply {
                putExtra(Intent.EXTRA_TEXT, sourceUrl)
                putExtra("flipboard.extra.navigating.from", "detail")
                putExtra("flipboard.extra.from.custom.tab", true)
            }

        return PendingIntent.getActivity(
            activity.applicationContext,
            7777,
            shareActivity,
            PendingIntentCompat.withMutability(PendingIntent.FLAG_CANCEL_CURRENT, false)
        )
    }

    private fun createCommentsPendingIntent(
        activity: BaseActivity,
        section: Section,
        feedItem: FeedItem,
        navFrom: String,
        filter: UsageEvent.Filter?
    ): PendingIntent {
        // navFrom, the false flag and filter pass straight to CommentsActivity.createIntent, which
        // produces the comments intent wrapped below.
        val commentsIntent = CommentsActivity.createIntent(
            activity,
            section,
            feedItem,
            navFrom,
            false,
            filter
        )
        return PendingIntent.getActivity(
            activity.applicationContext,
            7777,
            commentsIntent,
            PendingIntentCompat.withMutability(PendingIntent.FLAG_CANCEL_CURRENT, false)
        )
    }

    /**
     * A helper method to generate icons for the custom tab intent
     *
     * @param drawableId the drawable icon
     * @return an icon properly for a custom tab intent
     */
    private fun createIconBitmap(context: Context, drawableId: Int): Bitmap {
        // The non-null assertion throws if the resource cannot be loaded. The bitmap takes the
        // drawable's intrinsic size, so a 24 dp icon at 3x density gives 72x72 pixels.
        // Bitmap.createBitmap throws when that width or height is not positive.
        val icon = getDrawable(context, drawableId)!!

        val bitmap = Bitmap.createBitmap(
            icon.intrinsicWidth,
            icon.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // The bounds must cover the whole canvas, or the drawable draws at its previous bounds,
        // which start out empty.
        icon.setBounds(0, 0, canvas.width, canvas.height)
        icon.draw(canvas)

        return bitmap
    }
}
