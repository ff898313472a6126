/*
 * Decides which one-off dialog to show when an activity starts, rate-limits a compatibility
 * warning through timestamps in the app's shared preferences, seeds default topic sections, and
 * builds usage events for the first-launch and sign-in screens. showPendingDialog picks at most
 * one of two flag-driven dialogs, clearing its flag, and chains into the delayed compatibility
 * check when that dialog is dismissed, or schedules it directly with a longer delay. The check is
 * guarded by a per-process flag and by canWarn, which both tests and records warning times. The
 * exit event reads attribution fields from FirstLaunchManager and clears them after a successful
 * existing-user sign-in.
 */
package app.feed

import android.text.format.DateUtils
import androidx.core.content.edit
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.MethodEventData.anonymous_user
import flipboard.toolbox.usage.UsageEvent.MethodEventData.existing_user
import flipboard.toolbox.usage.UsageEvent.MethodEventData.new_user
import flipboard.toolbox.usage.UsageEvent.MethodEventData.unknown
import app.onboarding.FirstLaunchManager
import app.R.string as StringRes

object FirstLaunchTracker {

    /**
     * Process-wide: once the delayed check is scheduled, later calls skip it; the flag is reset
     * only when the activity was not resumed when the delay ended.
     */
    private var shownThisSession = false

    /**
     * Both limits must pass: if "compat" was warned three days ago, the seven-day per-kind limit
     * blocks it; if any kind was warned twelve hours ago, the one-day overall limit blocks it. A
     * stored zero means never warned.
     */
    private fun canWarn(kind: String): Boolean {
        val now = System.currentTimeMillis()

        // check for exceeding warning limits: one week per kind, one day overall
        val lastTypeUpdateTime = FlipboardManager.instance.preferences.getLong("warned_" + kind, 0L)
        if (lastTypeUpdateTime > 0 && now < lastTypeUpdateTime + 7 * DateUtils.DAY_IN_MILLIS) {
            return false
        }
        val lastUpdateTime = FlipboardManager.instance.preferences.getLong("warned_last", 0L)
        if (lastUpdateTime > 0 && now < lastUpdateTime + DateUtils.DAY_IN_MILLIS) {
            return false
        }

        // save update time
        FlipboardManager.instance.preferences.edit {
            putLong("warned_last", now)
            putLong("warned_" + kind, now)
        }

        return true
    }

    private fun showDelayedCheck(activity: FlipboardActivity, delayMillis: Long) {
        // only show once per app session
        if (shownThisSession) {
            return
        }
        // Set before the delay so repeated calls during the wait do not schedule a second check.
        shownThisSession = true

        FlipboardManager.instance.invokeDelayed(delayMillis) {
            // If the activity is no longer resumed when the delay ends, nothing is shown and the
            // flag is cleared so a later call can retry.
            if (activity.isResumed) {
                // When debugFlag is set the short-circuit skips canWarn, so no timestamps are
                // recorded.
                if (!FlipboardManager.debugFlag && canWarn("compat")) {
                    AlertDialogFragment().apply {
                        setPositiveButton(StringRes.D7)
                        setMessage(StringRes.g5)
                    }.show(activity.getSupportFragmentManager(), "incompatible")
                }
            } else {
                shownThisSession = false
            }
        }
    }

    /**
     * One of the following dialogs may be shown in priority order:
     * 1. Invite code not set.
     * 2. SmartLink receipt message.
     * 3. Compatibility warnings.
     */
    @JvmStatic
    fun showPendingDialog(flipboardActivity: FlipboardActivity) {
        val intent = flipboardActivity.intent
        // The extra is removed before showing, so a later call with the same intent does not show
        // the dialog again.
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            intent.removeExtra("extra_show_invite_dialog")
            AlertDialogFragment().apply {
                setTitle(StringRes.d3)
                setMessage(StringRes.c3)
                setPositiveButton(StringRes.D7)
                isCancelable = false
                setCallbacks(object : DialogCallbacks() {
                    override fun onDismiss(dialog: DialogFragment) {
                        // delay further checks until this dialog closes
                        showDelayedCheck(flipboardActivity, 300L)
                    }
                })
            }.show(flipboardActivity.getSupportFragmentManager(), "account_required")
        } else if (FlipboardManager.instance.preferences.getBoolean("show_firstlaunch_smartlink_message", false)) {
            // The preference is removed before the dialog appears, so the message is shown once
            // even if the process ends while it is open.
            FlipboardManager.instance.preferences.edit {
                remove("show_firstlaunch_smartlink_message")
            }
            AlertDialogFragment().apply {
                setTitle(StringRes.Z2)
                setMessage(StringRes.T2)
                setPositiveButton(StringRes.D7)
                isCancelable = false
                setCallbacks(object : DialogCallbacks() {
                    override fun onDismiss(dialog: DialogFragment) {
                        // delay further checks until this dialog closes
                        showDelayedCheck(flipboardActivity, 300L)
                    }
                })
            }.show(flipboardActivity.getSupportFragmentManager(), "smartlink_message")
        } else {
            // no dialog showing; check soon
            showDelayedCheck(flipboardActivity, 1500L)
        }
    }

    fun addTopicSections() {
        val firstLaunchData = FirstLaunchManager.loadFirstLaunchConfig()
        // Returns quietly when no first-launch config or default section list is available.
        val defaultSubscription = firstLaunchData?.TopicPickerDefaultSections ?: return

        val user = FlipboardManager.instance.currentUser
        val defaultSubscriptionCount = defaultSubscription.size
        // Sections are added in list order with the same fixed position argument, and the boolean
        // after it is true only for the last one, e.g. the third of three.
        defaultSubscription.forEachIndexed { index, firstRunSection ->
            user.addSectionAt(Section(firstRunSection, firstRunSection.title), -2,
                    true, index == defaultSubscriptionCount - 1, "firstlaunch", null, null)
        }
    }

    /** Shows a message if not connected. Returns true if not connected.  */
    fun showNoNetworkDialog(flipboardActivity: FlipboardActivity): Boolean {
        // check for network connection
        return if (FlipboardManager.instance.networkManager.isConnected) {
            // Returns false without any UI when connected; otherwise shows the dialog and returns
            // true so the caller can stop.
            false
        } else {
            AlertDialogFragment().apply {
                setTitle(StringRes.b7)
                setMessage(StringRes.m0)
                setPositiveButton(StringRes.D7)
            }.show(flipboardActivity.supportFragmentManager, "no_network")
            true
        }
    }

    /**
     * nav_from reports "home_carousel" once onboarding is complete and "firstlaunch" before.
     */
    fun createEvent(action: UsageEvent.EventAction) = UsageEvent.create(action, EventCategory.firstlaunch).apply {
        set(CommonEventData.type, UsageEvent.EventDataType.category_selector)
        set(CommonEventData.method, getAccountMethod())
        set(CommonEventData.nav_from, if (OnboardingState.isOnboardingComplete()) "home_carousel" else "firstlaunch")
    }

    fun getAccountMethod(): UsageEvent.MethodEventData {
        val user = FlipboardManager.instance.currentUser
        // No uid gives unknown; a uid without an account gives anonymous_user; otherwise
        // existing_user.
        return if (!user.hasUid()) unknown else if (user.isFlipboardAccountMissing) anonymous_user else existing_user
    }

    fun submitEnterEvent(isContinue: Boolean, page: String, navFrom: String, usageCategory: EventCategory) {
        // A continue flow reports "continue" as its origin and unknown as its method, ignoring
        // navFrom and the user state.
        UsageEvent.create(UsageEvent.EventAction.enter, usageCategory).apply {
            set(CommonEventData.nav_from, if (isContinue) "continue" else navFrom)
            set(CommonEventData.method, if (isContinue) unknown else getAccountMethod())
            set(CommonEventData.type, UsageEvent.EventDataType.connect)
            set(CommonEventData.url, page)
        }.submit()
    }

    fun submitExitEvent(
        isContinue: Boolean,
        usageCategory: EventCategory,
        page: String,
        navFrom: String,
        authProvider: SignInFlow.SignInMethod?,
        isExistingUser: Boolean,
        credentials: SignInFlow.Credentials?,
        success: Int
    ) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, usageCategory)

        event.set(CommonEventData.nav_from, if (isContinue) "continue" else navFrom)
        // With success 0 the method follows the enter-event rule; any other value reports
        // existing_user or new_user from isExistingUser, e.g. success 1 with isExistingUser false
        // gives new_user.
        event.set(CommonEventData.method, if (success == 0) { if (isContinue) unknown else getAccountMethod() } else if (isExistingUser) existing_user else new_user)
        event.set(CommonEventData.target_id, authProvider)
        event.set(CommonEventData.type, UsageEvent.EventDataType.connect)
        event.set(CommonEventData.success, success)

        // Credential details are added only for a success of 1 with credentials whose
        // fromSmartLock is set; item_type tells a saved credential from a sign-in hint.
        if (success == 1 && credentials != null && credentials.fromSmartLock) {
            event.set(CommonEventData.partner_id, "smartlock")
            event.set(CommonEventData.item_type, if (credentials.isSavedCredential) "saved_credential" else "sign_in_hint")
        }

        // url is set to the page here but may be overwritten below by the campaign id.
        event.set(CommonEventData.url, page)

        // data about the partner and item for partner that has sold the user to Flipboard
        if (success == 1 && isExistingUser) {
            // All four stored attribution values are cleared afterwards, including sourceUrl,
            // which is not reported, so each is sent at most once.
            FirstLaunchManager.partnerName?.also {
                event.set(CommonEventData.section_id, it)
            }

            FirstLaunchManager.campaignId?.also {
                event.set(CommonEventData.url, it)
            }

            FirstLaunchManager.deepLinkUrl?.also {
                event.set(CommonEventData.refer_url, it)
            }

            FirstLaunchManager.partnerName = null
            FirstLaunchManager.sourceUrl = null
            FirstLaunchManager.campaignId = null
            FirstLaunchManager.deepLinkUrl = null
        }

        // Submitted before the registration event below, once per call.
        event.submit()

        // The Adjust event fires only for a new user whose sign-in reported success 1.
        if (!isExistingUser && success == 1) {
            // complete registration event
            Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
        }
    }

    /**
     * Same origin and method rule as the enter event; target_id records which sign-in method was
     * tapped.
     */
    fun submitTapEvent(isContinue: Boolean, usageCategory: EventCategory, navFrom: String, signInMethod: SignInFlow.SignInMethod) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, usageCategory).apply {
            set(CommonEventData.nav_from, if (isContinue) "continue" else navFrom)
            set(CommonEventData.method, if (isContinue) unknown else getAccountMethod())
            set(CommonEventData.target_id, signInMethod)
            set(CommonEventData.type, UsageEvent.EventDataType.connect)
        }.submit()
    }
}
