/*
 * Builds usage events for the sign-in screens through UsageTracker and submits each one as soon as
 * it is built. Every event carries the caller's category and nav_from, and most carry the screen
 * as type. The method field tells who is signing in: unknown during first launch, otherwise
 * whether the current user still lacks an account. At exit with a chosen sign-in method, it
 * instead says whether that method reached an existing or a new account. Credentials flagged
 * fromSmartLock also add a source telling a saved credential from a sign-in hint.
 */
package helpers

import app.feed.FirstLaunchTracker
import app.feed.SignInFlow
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import tracking.UsageTracker

/**
 * Usage events of the sign-in screens: entering a screen, choosing a sign-in method and leaving
 * the flow (with or without an account).
 */
object SignInUsageTracker {

    /**
     * True when there is no network; the no-network dialog is shown then.
     */
    @JvmStatic
    fun isOffline(activity: FlipboardActivity): Boolean = FirstLaunchTracker.showNoNetworkDialog(activity)

    /**
     * The method recorded outside first launch: whether the user signing in still browses
     * without an account.
     */
    @JvmStatic
    fun defaultMethod(): MethodEventData =
        if (FlipboardManager.instance.currentUser.isFlipboardAccountMissing) MethodEventData.anonymous_user else MethodEventData.existing_user

    /**
     * First launch always records unknown. Elsewhere the current user's account state decides,
     * through defaultMethod.
     */
    private fun method(inFirstLaunch: Boolean): MethodEventData = if (inFirstLaunch) MethodEventData.unknown else defaultMethod()

    /**
     * Records that a sign-in screen was entered; screen is recorded as the event's type.
     */
    @JvmStatic
    fun trackEnter(inFirstLaunch: Boolean, screen: String, navFrom: String, category: EventCategory) {
        UsageTracker.createEvent(category, EventAction.enter, null)
            .set(CommonEventData.type, screen)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.method, method(inFirstLaunch))
            .submit()
    }

    /**
     * Records a tap on a sign-in method; the chosen method becomes the event's target_id.
     */
    @JvmStatic
    fun trackMethodSelected(inFirstLaunch: Boolean, category: EventCategory, navFrom: String, signInMethod: SignInFlow.SignInMethod) {
        UsageTracker.createEvent(category, EventAction.tap_action, null)
            .set(CommonEventData.target_id, signInMethod)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.method, method(inFirstLaunch))
            .submit()
    }

    /**
     * The exit of the sign-in flow; [signInMethod] is null when the user left without signing in,
     * and [success] is 1 or 0.
     */
    @JvmStatic
    fun trackExit(
        inFirstLaunch: Boolean,
        category: EventCategory,
        screen: String,
        navFrom: String,
        signInMethod: SignInFlow.SignInMethod?,
        loggedIntoExistingAccount: Boolean,
        credentials: SignInFlow.Credentials?,
        success: Int
    ) {
        // Fields common to every exit are set first; success is passed through as given.
        val event: UsageEvent = UsageTracker.createEvent(category, EventAction.exit, null)
            .set(CommonEventData.type, screen)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.success, success)
        // A chosen method overrides the usual method value. For example, signing in with a method
        // to an account that already existed records existing_user, and creating an account
        // records new_user.
        if (signInMethod != null) {
            event.set(CommonEventData.target_id, signInMethod)
            event.set(CommonEventData.method, if (loggedIntoExistingAccount) MethodEventData.existing_user else MethodEventData.new_user)
        } else {
            // With no method chosen, the same rule as enter and tap events applies.
            event.set(CommonEventData.method, method(inFirstLaunch))
        }
        // Only credentials flagged fromSmartLock get a source; any other credentials, or none,
        // leave it unset.
        if (credentials != null && credentials.fromSmartLock) {
            event.set(CommonEventData.source, if (credentials.isSavedCredential) "saved_credential" else "sign_in_hint")
        }
        event.submit()
    }
}
