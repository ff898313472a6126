/*
 * Holds process-wide first-launch state in a singleton: attribution values, the topics picked
 * during onboarding, and subjects that publish onboarding state, login results and lengthened
 * links. applyFirstLaunchSections turns topics into user sections, and completeOnboarding
 * refreshes the cover section from them, so topics must be set before either runs. Both login
 * flows call completeOnboarding after a successful login and then restart at the home screen in a
 * fresh task. The terms flag lives in shared preferences, so acceptance survives restarts; it is
 * also set when onboarding completes for a new user.
 */
package app.onboarding

import android.content.Intent
import app.R
import app.feed.FirstLaunchTracker
import app.feed.OnboardingState as FeedOnboardingState
import app.feed.SignInFlow
import app.feed.UserCommsManager
import rx.ResultSubscriber
import app.rx.ValueSubject
import app.util.booleanPreference as booleanPreferenceWithDefaults
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.ActionDialog
import flipboard.gui.section.FeedItemUtils
import flipboard.io.SectionPermissions
import flipboard.model.ConfigFirstLaunch
import flipboard.model.LengthenURLResponse
import flipboard.model.TopicInfo
import flipboard.service.AppPreferences
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

object FirstLaunchManager {
    var sourceUrl: String? = null
    var partnerName: String? = null
    var campaignId: String? = null
    var deepLinkUrl: String? = null
    /**
     * Carries the state posted by notifyChanged.
     */
    val stateSubject = ValueSubject<OnboardingState>()
    private val loginEventSubject = ValueSubject<onboarding.LoginEvent>()

    /** The results of the account login flow, as they happen. */
    fun loginEvents(): ValueSubject<onboarding.LoginEvent> = loginEventSubject
    var topics: List<TopicInfo> = emptyList()

    @JvmField
    var lengthenUrlSubject: Subject<LengthenURLResponse> = PublishSubject.create<LengthenURLResponse>().toSerialized()

    /**
     * Backed by shared preferences through the delegate, so writes persist across launches.
     */
    var hasAcceptedTermsOfUse: Boolean by AppPreferences.sharedPreferences.booleanPreferenceWithDefaults()

    /** Publishes the first-launch state after the flag changed. */
    fun notifyChanged() {
        stateSubject.post(if (FlipboardManager.instance.isFirstLaunch) ShowOnboarding(true) else Completed())
    }

    fun loadFirstLaunchConfig(): ConfigFirstLaunch? {
        val flipboardManager = FlipboardManager.instance

        // Prefers the copy in the onboarding asset subfolder named by a string resource, and falls
        // back to the root asset only when that parse returns null.
        return flipboardManager.parseAsset(
            flipboardManager.appContext,
            flipboardManager.appContext.getString(R.string.asset_subfolder_onboarding) + "firstLaunchSections.json",
            ConfigFirstLaunch::class.java
        ) ?: flipboardManager.parseAsset(
            flipboardManager.appContext, "firstLaunchSections.json", ConfigFirstLaunch::class.java
        )
    }

    /**
     * Anonymous users never count as having pending details, whatever the preference holds.
     */
    fun hasPendingAccountDetails(): Boolean {
        return !FlipboardManager.instance.currentUser.isAnonymous() &&
            FlipboardManager.instance.preferences.getBoolean("pref_pending_account_details", false)
    }

    /**
     * Add the sections picked by the user during first launch and allow notifications for the first five.
     */
    fun applyFirstLaunchSections() {
        FirstLaunchTracker.addTopicSections()

        //take the first 5 sections to enable notifications for.
        val sectionsToNotify: MutableList<Section> = ArrayList()

        // Index of the last topic, used to flag the final addSection call; with 3 topics it is 2,
        // and with none it is -1 and the loop doesn't run.
        val numberOfSections = topics.size - 1

        val sections = topics.map {
            val section = Section(it)
            // Topics that came from a branch link are marked updating, which also selects the
            // branch_deep_link source tag below.
            section.isUpdating = it.isFromBranch
            section
        }
        //add all sections to the user's sections list, flagging the last one
        for ((index, section) in sections.withIndex()) {
            if (index < 5) {
                sectionsToNotify.add(section)
            }
            FlipboardManager.instance.currentUser.addSection(
                section, true,
                index == numberOfSections, if (section.isUpdating) "branch_deep_link" else "firstlaunch", null, null
            )
        }

        // Anonymous users still get their sections, but no notification request is made.
        if (sectionsToNotify.isNotEmpty() && !FlipboardManager.instance.currentUser.isAnonymous()) {
            SectionPermissions.enableNotifications(sectionsToNotify, "firstlaunch").subscribe(ResultSubscriber())
        }
    }

    /**
     * loggedIntoExistingAccount picks the path: other users accept the terms, get activation
     * tracking or a feed onboarding state update, and a cover refresh, while existing accounts
     * only get a feed onboarding state update.
     */
    fun completeOnboarding(loggedIntoExistingAccount: Boolean, navFrom: String) {
        FlipboardManager.instance.markFirstLaunchDone()
        if (!loggedIntoExistingAccount) {
            hasAcceptedTermsOfUse = true
            if (FlipboardManager.instance.currentUser.isAnonymous()) {
                if (FlipboardManager.instance.currentUser.shouldTrackActivation()) {
                    SignInFlow.trackActivation(navFrom)
                } else {
                    FeedOnboardingState.setState(0)
                }
            } else {
                SignInFlow.trackActivation(navFrom)
            }
            if (topics.isNotEmpty()) {
                FeedUpdater.updateSectionWithOptions(
                    FlipboardManager.instance.currentUser.coverSection, true, false,
                    coverSectionsIds = topics.mapNotNull { it.remoteid }
                )
            }
        } else {
            FeedOnboardingState.setState(3)
        }
    }

    /**
     * Nothing happens when results.success is false; on success the home intent clears the
     * existing task, so Back can't return to the onboarding screens.
     */
    fun launchLogin(activity: FlipboardActivity, navFrom: String) {
        AccountLoginActivity.startLogin(
            activity, navFrom, isLoginOnly = true, inFirstLaunch = true, showSkipButton = false, requestCode = 123
        ) { results ->
            if (results.success) {
                completeOnboarding(results.loggedIntoExistingAccount, navFrom)
                val intent = LaunchActivity.launcher.createHomeIntent(activity, navFrom)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("from_first_launch", true)
                intent.putExtra("new_user", !results.loggedIntoExistingAccount)
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Redirecting from this sheet opens the share-interests sheet instead of a login.
     */
    fun showTunePersonalizationSheet(activity: FlipboardActivity) {
        UserCommsManager.showUserCommById(
            activity = activity,
            userCommId = "onboarding_tune_personalization_sheet",
            onTopicRedirect = { callingActivity, _ -> showShareInterestsSheet(callingActivity) }
        )
    }

    /**
     * Unlike launchLogin, this starts a full login or sign-up (isLoginOnly false) and uses an
     * empty string when the sheet supplies no navFrom.
     */
    fun showShareInterestsSheet(activity: FlipboardActivity) {
        UserCommsManager.showUserCommById(
            activity = activity,
            userCommId = "onboarding_share_interests_sheet",
            onTopicRedirect = { callingActivity, navFrom ->
                AccountLoginActivity.startLogin(
                    callingActivity, navFrom, isLoginOnly = false, inFirstLaunch = true, showSkipButton = false
                ) { results ->
                    if (results.success) {
                        completeOnboarding(results.loggedIntoExistingAccount, navFrom ?: "")
                        val intent = LaunchActivity.launcher.createHomeIntent(callingActivity, navFrom ?: "")
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent.putExtra("from_first_launch", true)
                        intent.putExtra("new_user", !results.loggedIntoExistingAccount)
                        callingActivity.startActivity(intent)
                    }
                }
            }
        )
    }

    @JvmStatic
    fun showTermsDialog(activity: FlipboardActivity, navFrom: String) {
        // Shown only to anonymous users who haven't accepted yet; declining finishes the calling
        // activity, while accepting logs the tap and stores the flag.
        if (!hasAcceptedTermsOfUse && FlipboardManager.instance.currentUser.isAnonymous()) {
            val linkified = FeedItemUtils.linkifyLegalText(activity.resources, navFrom)
            val dialog = ActionDialog.factory.create(activity, activity.getString(R.string.first_launch_prep_terms_title), linkified, false, false, true)

            dialog.setPrimaryAction(R.string.accept) {
                val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                usageEvent.set(UsageEvent.CommonEventData.type, "accept_terms")
                usageEvent.submit()

                hasAcceptedTermsOfUse = true
            }
            dialog.setSecondaryAction(R.string.decline) {
                activity.finish()
            }

            dialog.show()
        }
    }
}
