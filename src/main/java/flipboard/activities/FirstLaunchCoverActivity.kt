/*
 * Runs the first-launch cover screen: it shows a prompt view, logs enter and exit usage events,
 * counts how often the screen is viewed, and handles the reminder notification and Play Store
 * referral links. onCreate sets the view, reads navFrom and partnerId from the intent, and
 * subscribes to the activity-stop and lengthened-URL streams. Each stop of this instance bumps
 * "app_view_count" in AppPreferences, and onResume reads that count into its enter event. The
 * continue button logs an exit event and goes to login or the topic picker. onDestroy schedules a
 * reminder while the app is still on its first launch.
 */
package flipboard.activities

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import dagger.hilt.android.AndroidEntryPoint
import app.feed.FirstLaunchTracker
import app.feed.LengthenedUrlHelper
import app.feed.Logger
import app.feed.bindToActivity
import app.onboarding.FirstLaunchManager
import app.util.ActivityTracker
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.gui.DiscoverPromptView
import flipboard.model.LengthenURLResponse
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

@AndroidEntryPoint
class FirstLaunchCoverActivity : FirstLaunchCoverHiltActivity() {
    private val viewModel: FirstLaunchCoverViewModel by viewModels()
    /**
     * The category is computed on first use, the first onResume or continue, and then stays fixed
     * for this activity instance.
     */
    private val eventCategory: UsageEvent.EventCategory by lazy {
        if (viewModel.isBranchAvailable()) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }
    private var navFrom: String? = null
    private var partnerId: String? = null

    override fun getScreenName(): String = "firstlaunch_cover"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mSuppressOnResumeTracking = false
        val fcv = DiscoverPromptView(this)
        fcv.continueButton.setOnClickListener { onContinueClick(this, it) }
        setContentView(fcv)

        // Increment the app view count each time this activity is stopped
        val appViewEvents = ActivityTracker.getEvents().filter { isAppViewEvent(this, it) }.doOnNext { incrementAppViewCount(it) }
        appViewEvents.bindToActivity(this).subscribe()

        // Cancel the reminder if this is from a reminder notification
        val startIntent = intent
        if (startIntent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.cancelReminder()
            // Removing the flag means later reads of this intent no longer see it, so the reminder
            // is only cancelled once.
            startIntent.removeExtra("extra_from_reminder_notification")
        }

        // Current nav_from
        navFrom = intent.getStringExtra("flipboard_nav_from")

        // navFrom and partnerId are attached to both the enter and exit events.
        partnerId = intent.getStringExtra("usage_partner_id")

        // Launch short url with referral (from Google Play Store)
        if (startIntent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // The clock starts before subscribing, and handleLengthenedUrl measures from here to
            // decide whether a response came too late.
            val startTimeMillis = SystemClock.elapsedRealtime()
            // The subject is subscribed on the IO scheduler, while results are delivered on the
            // main thread because handling them starts an activity and finishes this one.
            val lengthenUrlObservable = FirstLaunchManager.lengthenUrlSubject.subscribeOnIo()
            val lengthenedUrlEvents = lengthenUrlObservable.observeOnMainThread()
                    .doOnNext { lengthenURLResponse -> handleLengthenedUrl(startTimeMillis, this, lengthenURLResponse) }
                    .doOnError { error -> ignoreError(error) }
            lengthenedUrlEvents.bindToActivity(this).subscribe()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A reminder is only scheduled if the user leaves while the app still counts as a first
        // launch.
        if (FlipboardManager.instance.isFirstLaunch) {
            FirstLaunchReminderReceiver.scheduleReminder(this)
        }
    }

    override fun onResume() {
        super.onResume()

        FirstLaunchTracker.showPendingDialog(this)
        FirstLaunchReminderReceiver.dismissReminder(this)
        // The count starts at 0 and grows only when this activity stops. The first resume
        // therefore reports 0, and a return after one stop reports 1.
        val viewCount = AppPreferences.sharedPreferences.getInt("app_view_count", 0)
        var event: UsageEvent = UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)
        event.set(UsageEvent.CommonEventData.type, "cover")
        event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.partner_id, partnerId)
        event.set(UsageEvent.CommonEventData.view_count, viewCount)
        event.submit()

        val extras = Bundle()
        extras.putString("source", navFrom)
        extras.putInt("quantity", viewCount)
        FlipboardManager.instance.analyticsClient.logEvent("first_launch_cover", extras)
    }

    private fun continueToApp() {
        var event: UsageEvent = UsageEvent.create(UsageEvent.EventAction.exit, eventCategory)
        event.set(UsageEvent.CommonEventData.type, "cover")
        event.set(UsageEvent.CommonEventData.success, 1)
        event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.partner_id, partnerId)
        event.submit()
        val firstLaunchManager =  FirstLaunchManager
        // Pending account details send the user to login with navFrom, falling back to an empty
        // string. Otherwise the user goes to the topic picker.
        if (firstLaunchManager.hasPendingAccountDetails()) {
            firstLaunchManager.launchLogin(this, navFrom ?: "")
        } else {
            TopicPickerActivity.startTopicPicker(this)
        }
    }

    companion object {
        private fun incrementAppViewCount(event: ActivityTracker.ActivityEvent) {
            // The count is read, incremented and saved with apply(), which writes asynchronously.
            val appViewCount = AppPreferences.sharedPreferences.getInt("app_view_count", 0)
            AppPreferences.sharedPreferences.edit().putInt("app_view_count", appViewCount + 1).apply()
        }

        private fun onContinueClick(activity: FirstLaunchCoverActivity, v: View?) {
            activity.continueToApp()
        }

        private fun isAppViewEvent(activity: FirstLaunchCoverActivity, event: ActivityTracker.ActivityEvent): Boolean {
            // The identity check means only stops of this exact activity instance count as views,
            // not stops of other activities.
            return event is ActivityTracker.ActivityEvent.ActivityStopped && event.getActivity() === activity
        }

        private fun handleLengthenedUrl(startTime: Long, activity: FirstLaunchCoverActivity, response: LengthenURLResponse) {
            val duration = SystemClock.elapsedRealtime() - startTime
            // For example, a response after 2500 ms is only logged and the cover stays open. One
            // after 1500 ms opens the lengthened URL and finishes the cover.
            if (duration > 2000) {
                if (Logger.MAIN.isEnabled) {
                    Log.i(Logger.INTERNAL.name, "FirstLaunchCoverActivity handle timeout")
                }
            } else {
                LengthenedUrlHelper.openLengthenedUrl(activity, response.result, "firstlaunch", null)
                activity.finish()
            }
        }

        private fun ignoreError(error: Throwable) { }
    }
}
