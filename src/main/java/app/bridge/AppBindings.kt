/*
 * Turns the app's global singletons, its current user, launchers and helpers into plain Kotlin
 * lambdas and config objects that other modules can call without touching those classes. Most
 * factories return closures that read the manager singleton and its current user each time they
 * run, not when they are created, so a lambda kept for a long time still sees the latest account
 * state. The UI-facing lambdas first unwrap the Context to a BaseActivity and do nothing when that
 * fails.
 */
package app.bridge

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Build
import app.config.AppConfig
import app.config.AppConfigProvider
import app.config.ServerConfig
import app.config.ServerConfigProvider
import app.R.string as StringRes
import app.feed.AdLauncher
import app.feed.BranchDeepLinkHandler
import app.feed.SocialHelper
import app.feed.recordException as logToServer
import app.onboarding.FirstLaunchManager
import app.onboarding.LoginResult
import app.util.DimensionUtils
import app.util.PendingIntentCompat
import com.flipboard.branch.BranchHelper
import com.flipboard.data.models.BranchProperties
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.AccountLoginActivity
import flipboard.activities.BaseActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.board.GalleNexNavigator
import flipboard.gui.section.FeedItemUtils
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedSectionLink
import flipboard.receivers.InviteBroadcastReceiver
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager

// Factory functions that hand out app-specific callbacks and services.
object AppBindings {

    /**
     * The returned lambda does nothing when the context cannot be unwrapped to a BaseActivity, so
     * onResult is never called in that case and callers must not wait on it.
     */
    fun getServiceLoginLauncher(): (Context, String, String, (Boolean) -> Unit) -> Unit =
        { context, service, navFrom, onResult ->
            val activity = DimensionUtils.unwrapContext(context) as? BaseActivity
            if (activity != null) {
                // The literal "flipboard" service goes to the app's own account login screen, and
                // only isSignUpOrLoginCompleted from its result is passed on; every other service
                // name is looked up as a configured social service.
                if (service == "flipboard") {
                    AccountLoginActivity.startLogin(
                        activity, navFrom
                    ) { onResult(it.isSignUpOrLoginCompleted) }
                } else {
                    val serviceConfig = FlipboardManager.instance.getConfigService(service)
                    // The second callback argument is ignored, so onResult only learns whether the
                    // prompt reported success.
                    SocialHelper.showLoginPrompt(activity, serviceConfig) { success, _ ->
                        onResult(success)
                    }
                }
            }
        }

    /**
     * The lambda looks up section, then item, then the item's socialActivityId, and quietly stops
     * if any of them is missing.
     */
    fun getSocialActivityPublisher(): (String, String) -> Unit = { sectionId, itemId ->
        (FlipboardManager.instance.currentUser.findSection(sectionId))?.let { section ->
            section.findItem(itemId)?.let { item ->
                item.socialActivityId?.let {
                    // The request map is keyed by the social activity id, which pairs each id with
                    // the item whose commentary should be refreshed.
                    FlipboardManager.instance.commentaryService.fetchForItems(mapOf(it to item))
                }
            }
        }
    }

    fun getUserMagazinesProvider(): () -> List<Magazine> = {
        FlipboardManager.instance.currentUser.magazines.mapTo(mutableListOf()) {
            GalleNexNavigator.convertToDataMagazine(it)
        }
    }

    fun getMutedAuthorsProvider(): () -> List<String> = {
        FlipboardManager.instance.currentUser.mutedAuthorIds
    }

    /**
     * The result is null when the user has no account for that service, so callers must treat a
     * null id as signed out.
     */
    fun getFlipboardAccountIdProvider(): () -> String? = {
        FlipboardManager.instance.currentUser.findAccountByService("flipboard")?.serviceId
    }

    /**
     * Falls back to the default_name string resource when there is no such account.
     */
    fun getAccountDisplayNameProvider(context: Context): () -> String = {
        val user = FlipboardManager.instance.currentUser
        val account = user.findAccountByService("flipboard")
        account?.name ?: context.getString(StringRes.default_name)
    }

    fun getDefaultAvatarFactory(context: Context): (String, Int) -> Drawable = { name, size ->
        FeedItemUtils.createAvatarDrawable(context, name, size)
    }

    fun getValidSectionLinkOpener(): (Context, ValidSectionLink, String) -> Unit =
        { context, validSectionLink, navFrom ->
            SectionLauncher.factory.fromValidLink(validSectionLink).launch(context, navFrom)
        }

    fun getContributorMagazinesProvider(): () -> List<Magazine> = {
        FlipboardManager.instance.currentUser.contributorMagazines.mapTo(mutableListOf()) {
            GalleNexNavigator.convertToDataMagazine(it)
        }
    }

    /**
     * The returned lambda builds a plain-text share chooser, filling the body template with the
     * topic title three times and then the link, and the subject template with the sharer's first
     * word of name and the topic title.
     */
    fun getInviteIntentFactory(context: Context): (String, BranchProperties) -> Intent =
        { branchUrl, branchProperties ->
            val userFirstName = branchProperties.userName.split(" ").first()
            val topicTitle = branchProperties.sectionTitle
            val textTemplate = context.getString(StringRes.invite_friend_to_topic_body)
            val text = String.format(
                textTemplate,
                topicTitle, topicTitle, topicTitle, branchUrl
            )
            val subjectTemplate = context.getString(StringRes.invite_friend_to_topic_subject)
            val subject = String.format(subjectTemplate, userFirstName, topicTitle)

            val intent = Intent()
            intent.apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, text)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                type = "text/plain"
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                // The broadcast lets InviteBroadcastReceiver be told which target the user picked
                // in the chooser.
                val inviteReceiver = Intent(context, InviteBroadcastReceiver::class.java)
                // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the
                // same request code, and the mutable setting lets the system add the chosen-target
                // details.
                val pendingInviteReceiver = PendingIntent.getBroadcast(
                    context,
                    100110,
                    inviteReceiver,
                    PendingIntentCompat.withMutability(
                        PendingIntent.FLAG_UPDATE_CURRENT, true
                    )
                )
                Intent.createChooser(intent, null, pendingInviteReceiver.intentSender)
            } else {
                Intent.createChooser(intent, null)
            }
        }


    fun getTextShareLauncher(): (String?, String?, String?) -> Unit = { text, original_url, subject ->
        SocialHelper.shareText(text, original_url, subject)
    }

    /** Mutes a comment's author (display name, user id, service) for the user, as muting a followed author does. */
    fun getAuthorMuter(): (String?, String?, String) -> Unit = { displayName, userId, serviceName ->
        FlipboardManager.instance.currentUser.muteFollowedAuthor(FeedSectionLink().apply {
            title = displayName
            userID = userId
            service = serviceName
        })
    }

    fun getServiceLinkedChecker(): (String) -> Boolean = {
        FlipboardManager.instance.currentUser.hasAccountForService(it)
    }

    fun getBranchClient(): BranchHelper = BranchDeepLinkHandler

    /**
     * A null navFrom becomes "app_launch"; on first launch the AdLauncher intent is started
     * instead of the normal launch activity.
     */
    fun getLaunchActivityStarter(context: Context): (String?) -> Unit = {
        val intent = if (FlipboardManager.instance.isFirstLaunch) {
            AdLauncher.createIntent(context, it ?: "app_launch")
        } else {
            LaunchActivity.launcher.createIntent(context, it ?: "app_launch")
        }
        context.startActivity(intent)
    }

    /**
     * Each call builds a new AppConfig from fixed client identifiers and the device's OS release,
     * SDK level, manufacturer and model.
     */
    fun createClientInfo(): AppConfigProvider =
        AppConfig(
            "flipboard",
            "4.3.0",
            5318,
            android.os.Build.VERSION.RELEASE,
            android.os.Build.VERSION.SDK_INT,
            android.os.Build.MANUFACTURER,
            android.os.Build.MODEL,
            false,
            false
        )


    /**
     * The shared preferences are passed through with a fixed base URL, so settings stored there
     * travel with the server config.
     */
    fun createApiClient(settingsSharedPrefs: SharedPreferences): ServerConfigProvider =
        ServerConfig(settingsSharedPrefs, "https://api.server.example")


    fun getFlipboardManager(): FlipboardManager = FlipboardManager.instance

    fun isInternalBuild(flipboardManager: FlipboardManager): Boolean = flipboardManager.isInternalBuild

    /**
     * A function reference to the aliased recordException, so errors go straight to it without
     * wrapping.
     */
    fun getServerErrorLogger(): (Throwable, String?) -> Unit = ::logToServer

    /**
     * Writes into FirstLaunchManager's shared fields, so each call overwrites earlier values,
     * including with nulls.
     */
    fun getProfileLinkSetter(): (String?, String?) -> Unit = { campaignId, authorProfileName ->
        FirstLaunchManager.campaignId = campaignId
        FirstLaunchManager.partnerName = authorProfileName
    }

    fun getReportEmailSender(): (Context, String?, String?, String, String) -> Unit =
        { context, commentId, title, reason, navFrom ->
            val activity = DimensionUtils.unwrapContext(context) as? BaseActivity
            if (activity != null) {
                (FlipboardManager.instance.currentUser.findAccountByService("flipboard"))?.let {
                    // The confirm-email dialog appears only when the user's main account has a
                    // service email; otherwise the report is dropped with no feedback.
                    it.userService?.email?.let { email ->
                        AppPromptManager
                            .showConfirmEmailDialog(
                                activity,
                                commentId,
                                title,
                                email,
                                reason,
                                navFrom
                            )
                    }
                }
            }
        }

}
