/*
 * Decides when to show the app's account and upgrade prompts and runs the dialogs behind them,
 * giving each dialog a DialogCallbacks subclass or lambda that acts on the user's choice. Version
 * checks parse config version strings through FlipboardManager.parseVersionNumber and compare them
 * with the running build. showPromptsIfNeeded reads launch counts and timestamps from shared
 * preferences and records update alerts there. For rating it only raises the RateMePrompt flag and
 * shows no dialog itself. Network-backed choices go through the flap client on an IO scheduler and
 * are observed on the main thread. An unsuccessful response is turned into an IOException so that
 * the error handler reports it.
 */
package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.text.format.DateUtils
import android.util.Log
import androidx.fragment.app.DialogFragment
import app.R
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.activities.BaseActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.SectionActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.ActionDialog
import flipboard.model.FlapObjectResult
import flipboard.model.UserInfo
import flipboard.toolbox.usage.UsageEvent
import rx.ResultSubscriber
import util.ActivityNavigator
import app.feed.Logger
import util.RateMePrompt
import util.setDialogTitle
import java.io.IOException
import java.util.concurrent.TimeUnit
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

object AppPromptManager {
    /**
     * Recomputed on every read from the running version name, so it reflects FlipboardManager's
     * current state rather than a cached value.
     */
    private val currentVersionCode: Long
        get() {
            val flipboardManager = FlipboardManager.instance
            return flipboardManager.parseVersionNumber(flipboardManager.versionName)
        }

    /**
     * True only when the config names a minimum version that parses above the running one; with no
     * minimum configured the result is false. Example: a minimum that parses to 500 against a
     * current 480 gives true.
     */
    private fun isUpdateRequired(currentVersionCode: Long): Boolean {
        return FlipboardSettings.config.appMinimumVersion?.let { appMinVersion ->
            val appMinVersionCode = FlipboardManager.instance.parseVersionNumber(appMinVersion)
            appMinVersionCode > currentVersionCode
        } ?: false
    }

    /**
     * Same comparison as isUpdateRequired but against the latest published version, so it can be
     * true while an update is still optional.
     */
    private fun isUpdateAvailable(currentVersionCode: Long): Boolean {
        return FlipboardSettings.config.appLatestVersion?.let { appLatestVersion ->
            val appLatestVersionCode = FlipboardManager.instance.parseVersionNumber(appLatestVersion)
            appLatestVersionCode > currentVersionCode
        } ?: false
    }

    /**
     * Asks the user to log in again to the given service, unless a relogin is already in progress.
     */
    fun relogin(service: String?, sectionId: String?, message: String?, keepActivityOpen: Boolean) {
        // Debug line tagged with the plain logger tag for the main channel, or with the tag plus
        // the channel name for any other channel.
        val flipboardManager = FlipboardManager.instance
        val log = flipboardManager.logChannel
        if (log.isEnabled) {
            Log.d(
                if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                "relogin $service, isReloggingIn=${flipboardManager.isReloggingIn}"
            )
        }
        // A null service or a relogin already under way makes the whole call a no-op.
        if (service != null && !flipboardManager.isReloggingIn) {
            val configService = flipboardManager.getConfigService(service)
            // Set before the activity check, so when no foreground activity is running the flag
            // stays true and no dialog appears.
            flipboardManager.setHasAccount(true)
            val activity = flipboardManager.foregroundActivity as BaseActivity?
            if (activity != null && activity.isRunning) {
                // When message is null the text is built from the format string and the configured
                // service's display name.
                val dialog = AlertDialogFragment()
                dialog.setMessageText(
                    message ?: StringFormatter.format(
                        flipboardManager.appContext.getString(R.string.relogin_message_format),
                        configService.name
                    )
                )
                dialog.setNegativeButtonRes(R.string.cancel_button)
                dialog.setPositiveButtonRes(R.string.ok_button)
                // The listener keeps the activity, service and section so the button handlers can
                // act after the dialog closes.
                dialog.setDialogCallbacks(ReloginListener(flipboardManager, keepActivityOpen, activity, service, sectionId))
                dialog.show(activity.supportFragmentManager, "relogin")
            }
        }
    }

    /**
     * Handles the relogin dialog's three outcomes; every path resets the has-account flag that
     * relogin set to true.
     */
    private class ReloginListener(
        private val flipboardManager: FlipboardManager,
        private val keepActivityOpen: Boolean,
        private val activity: BaseActivity,
        private val service: String,
        private val sectionId: String?
    ) : DialogCallbacks() {

        /**
         * Declining also closes the hosting activity unless the caller asked to keep it open.
         */
        override fun onNegativeClicked(dialog: DialogFragment) {
            super.onNegativeClicked(dialog)

            flipboardManager.setHasAccount(false)

            if (!keepActivityOpen) {
                activity.finish()
            }
        }

        /**
         * Cancelling only clears the flag and, unlike the negative button, always leaves the
         * activity running.
         */
        override fun onCanceled(dialog: DialogFragment) {
            super.onCanceled(dialog)

            flipboardManager.setHasAccount(false)
        }

        /**
         * Starts ServiceLoginActivity for the same service and uses its result to decide what
         * happens to that service's sections.
         */
        override fun onPositiveClicked(dialog: DialogFragment) {
            super.onPositiveClicked(dialog)

            val user = flipboardManager.currentUser
            val loginIntent = Intent(activity, ServiceLoginActivity::class.java)
            loginIntent.putExtra("service", service)
            loginIntent.putExtra("viewSectionAfterSuccess", true)
            loginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
            if (service == "thanks") {
                loginIntent.putExtra("extra_entry_point_for_thanks_login", "contentguide")
            }
            loginIntent.putExtra("extra_entry_section_id", sectionId)
            // Captured before login starts so the result handler can tell whether the user came
            // back on a different account.
            val oldAccount: Account? = user.findAccountByService(service)

            // Request code 200; the lambda runs when the login activity returns, whatever its
            // result, and its first step clears the has-account flag.
            activity.startActivityForResultWithListener(loginIntent, 200) { _, resultCode, _ ->

                flipboardManager.setHasAccount(false)

                if (resultCode == Activity.RESULT_OK) {
                    // occurs if this was successful log in
                    val newAccount = user.findAccountByService(service)
                    val log = flipboardManager.logChannel
                    if (log.isEnabled) {
                        Log.i(
                            if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                            "relogin succeeded: old=$oldAccount, new=$newAccount"
                        )
                    }

                    // a different account on the same service drops that service's sections
                    if (oldAccount != null && newAccount != null && oldAccount.serviceUserId() != newAccount.serviceUserId()) {
                        // When both accounts exist and their service user ids differ, the old
                        // account's sections are dropped instead of refreshed.
                        user.removeSectionsForService(service)
                    } else {
                        // Reached when either account is missing or the ids match, so newAccount
                        // can be null here.
                        user.refreshSectionsForAccount(newAccount)
                    }

                    // Every open SectionActivity is finished after a successful login, whichever
                    // branch ran above.
                    BaseActivity.forEachActivity(SectionActivity::class.java) { it.finish() }
                } else {
                    val log = flipboardManager.logChannel
                    if (log.isEnabled) {
                        Log.i(
                            if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                            "relogin failed: $service"
                        )
                    }
                }
            }
        }
    }

    /**
     * Fetches user info on the IO scheduler and calls onComplete on the main thread only when the
     * stream completes; an error skips the callback.
     */
    fun refreshAccount(onComplete: () -> Unit) {
        FlipboardManager.instance.flapClient.client.fetchUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete { onComplete.invoke() }
                .subscribe(ResultSubscriber<UserInfo>())
    }

    /**
     * The stored count defaults to 0 and is compared with the configured maximum; with a maximum
     * of 3, a count of 3 already counts as exceeded, and a maximum of 0 is met at once.
     */
    fun hasExceededRateMeDisplays(sharedPrefs: SharedPreferences): Boolean {
        return sharedPrefs.getInt("rate_me_shown_count", 0) >= FlipboardSettings.config.maxTimesToDisplayRateMe
    }

    /**
     * Runs two independent checks on each call: an update alert that can show at once, and a
     * rate-me decision that only sets a flag on RateMePrompt. Both read and write the shared
     * "rate_time" timestamp.
     */
    fun showPromptsIfNeeded(activity: Activity) {
        val launchCount = FlipboardManager.instance.launchCount
        val settings = FlipboardSettings.config
        val now = System.currentTimeMillis()
        val sharedPrefs = FlipboardManager.instance.preferences
        // Read once, before the update branch writes "rate_time", so the rate-me checks later in
        // this same call still see the older value.
        val lastRateMeTime = sharedPrefs.getLong("rate_time", 0L)
        val numberOfUpdateAlertsShowed = sharedPrefs.getInt("update_alert_count", 0)
        // A maximum of 0 or less means no cap; with a maximum of 2, two recorded alerts stop any
        // further ones.
        val hasShownAlertXTimes = settings.maxUpdateAlerts > 0 && numberOfUpdateAlertsShowed >= settings.maxUpdateAlerts
        val currentVersion = AppPromptManager.currentVersionCode

        var showUpdateNotification = false
        // Update alerts need more than a day since "rate_time" and more launches than
        // minLaunchesToDisplayUpdate; with a minimum of 5, the sixth launch is the first eligible
        // one.
        if (!hasShownAlertXTimes && lastRateMeTime < now - DateUtils.DAY_IN_MILLIS
                && launchCount > settings.minLaunchesToDisplayUpdate) {
            if ((isUpdateAvailable(currentVersion) || isUpdateRequired(currentVersion))) {
                showUpdateNotification = true
                // Recording the alert moves "rate_time" to now, which also delays the next rate-me
                // prompt and the next update alert by their intervals.
                sharedPrefs.edit()
                    .putLong("rate_time", now)
                    .putInt("update_alert_count", numberOfUpdateAlertsShowed + 1)
                    .apply()
            }
        }

        if (showUpdateNotification) {
            showUpdateAppDialog(activity)
        }

        val canPromptRateMe = RateMePrompt.canPrompt()
        var shouldPromptRateMe: Boolean
        // With no rating URL configured the rate-me path is skipped entirely.
        val shouldSkipRate = settings.appRatingURL == null
        if (shouldSkipRate) {
            shouldPromptRateMe = false
        } else {
            val rateState = sharedPrefs.getString("rate_state", null)
            val rateLaunch = sharedPrefs.getInt("rate_launch", 0)
            // Any stored "yes" or "no" answer, or a reply saved on the current user, ends rate-me
            // prompting for good.
            val hasClickedReplyOnCustomPrompt = rateState == "no" || rateState == "yes" || FlipboardManager.instance.currentUser.rateMeReply != null
            // True means prompting is over, either because the user answered or because the
            // display cap is reached; in both cases no prompt is scheduled.
            val isValidDateTimeToShowRateDialog =
                hasClickedReplyOnCustomPrompt || hasExceededRateMeDisplays(sharedPrefs)
            if (isValidDateTimeToShowRateDialog) {
                shouldPromptRateMe = false
            } else {
                // A first eligible run with no stored timestamp only records the launch count and
                // time as the baseline for later checks.
                if (lastRateMeTime == 0L) {
                    sharedPrefs.edit().putInt("rate_launch", launchCount).putLong("rate_time", now).apply()
                    shouldPromptRateMe = false // do not prompt rate me yet and wait for minLaunchesToDisplayRateMe launches first
                } else {
                    // Only a stored "later" answer adds this wait. The config value is in seconds,
                    // so 86400 adds one day in milliseconds to the last prompt time.
                    val hasBeenXDaysSinceRateMeLater =
                        (rateState != "later" || now >= TimeUnit.SECONDS.toMillis(settings.minTimeToDisplayRateMeAfterRateLater) + lastRateMeTime)
                    val hasBeenXDaysSinceLastPrompt =
                        now >= (lastRateMeTime + TimeUnit.SECONDS.toMillis(settings.minTimeToDisplayRateMe))
                    // All four conditions must hold; with a baseline of 10 launches and
                    // minLaunchesToDisplayRateMe of 5, launch 15 is the first that can prompt.
                    shouldPromptRateMe =
                        hasBeenXDaysSinceRateMeLater && hasBeenXDaysSinceLastPrompt &&
                            launchCount >= (rateLaunch + settings.minLaunchesToDisplayRateMe) &&
                            canPromptRateMe
                }
            }
        }
        // Only ever sets the flag; a false result never clears a flag that was set earlier.
        if (shouldPromptRateMe) {
            RateMePrompt.setShouldPrompt(true)
        }
    }

    /**
     * Shows a dialog to let the user update their profile privacy.
     */
    fun showUpdatePrivacyDialog(
        context: Context,
        newIsPrivate: Boolean,
        onUpdateBegin: () -> Unit,
        onUpdateEnd: () -> Unit,
        onUpdateCancel: () -> Unit
    ) {
        // no change to profile privacy so return
        val privateProfile = FlipboardManager.instance.currentUser.privateProfile
        // When the requested privacy already matches the current user's, no dialog is shown and no
        // callback runs.
        if (privateProfile == newIsPrivate) return

        val builder = MaterialAlertDialogBuilder(context).apply {
            setDialogTitle(if (newIsPrivate) R.string.make_profile_private_title else R.string.make_profile_public_title)
            setMessage(if (newIsPrivate) R.string.make_profile_private_message else R.string.make_profile_public_message)

            // Title, message and confirm label all follow newIsPrivate; the generic OK label is
            // used when making the profile public.
            setPositiveButton(if (newIsPrivate) R.string.make_private_button else R.string.ok_button) { _, _ ->
                onUpdateBegin()
                // onUpdateBegin runs first. The request then updates the local user and refetches
                // magazines only on a successful response.
                FlipboardManager.instance.flapClient.client.updatePrivacy(newIsPrivate)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext { userInfo ->
                        if (!userInfo.success) {
                            // Thrown inside doOnNext so an unsuccessful response takes the same
                            // doOnError path as a network failure.
                            throw IOException("Error occurred during updateAccountProfile")
                        }
                        FlipboardManager.instance.currentUser.privateProfile = userInfo.privateProfile
                        FlipboardManager.instance.currentUser.fetchMagazines()
                    }
                    .doOnError {
                        // On failure onUpdateCancel runs first and doFinally then calls
                        // onUpdateEnd, so the caller sees both. The toolbar note appears only when
                        // the context is a BaseActivity.
                        onUpdateCancel()
                        (context as? BaseActivity)?.toolbarHelper
                                ?.notification(context.getString(R.string.profile_privacy_update_failed))
                    }
                    .doFinally { onUpdateEnd() }
                    .subscribe(ResultSubscriber<UserInfo>())
            }

            // Declining or cancelling calls onUpdateCancel without onUpdateBegin or onUpdateEnd,
            // because no request is made.
            setNegativeButton(R.string.cancel_button) { _, _ ->
                onUpdateCancel()
            }

            setOnCancelListener {
                onUpdateCancel()
            }
        }

        builder.show()
    }

    fun showMakeProfilePublicDialog(activity: BaseActivity, forReason: String) {
        // "comment" and "flip" get their own titles; any other reason falls back to the generic
        // one.
        val titleRes =
            if (forReason == "comment")
                R.string.public_profile_required_comment_title
            else if (forReason == "flip")
                R.string.public_profile_required_flip_title
            else
                R.string.public_profile_required_title

        val dialog: AlertDialogFragment = AlertDialogFragment().apply {
            setTitleRes(titleRes)
            setMessageRes(R.string.public_profile_required_message)
            setPositiveButtonRes(R.string.make_public_button)
            setNegativeButtonRes(R.string.not_now_button)
            setDialogCallbacks(
                    UpdateAccountListener(this)
            )
            // Shown from inside apply, after every field and the callbacks are set.
            showFromActivity(activity, "make_profile_public")
        }
    }

    /**
     * Show in-app prompt to upgrade to latest version.
     */
    fun showUpdateAppDialog(activity: Activity) {
        // Captured now so the cancel handler compares against the version at display time.
        val startVersion = AppPromptManager.currentVersionCode
        val usage: UsageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
        usage.set(UsageEvent.CommonEventData.type, "update_app")
        // Starts as a failure and becomes 1 only when the update button is pressed; the event is
        // submitted once, when the dialog is dismissed.
        usage.set(UsageEvent.CommonEventData.success, 0)

        val dialog: AlertDialogFragment = AlertDialogFragment().apply {
            setDialogCallbacks(UpdateAppListener(activity, usage, startVersion))
            setPositiveButtonRes(R.string.update_button)

            // A required update gets no cancel button and is tagged as forced in the usage event.
            if (AppPromptManager.isUpdateRequired(startVersion)) {
                usage.set(UsageEvent.CommonEventData.display_style, "forced")
            } else {
                setNegativeButtonRes(R.string.cancel_button)
            }
            setMessageRes(R.string.update_app_message)
        }

        // Requires the activity to be a BaseActivity for its fragment manager.
        dialog.show((activity as BaseActivity).supportFragmentManager, "upgrade")
    }

    /**
     * Holds the usage event from showUpdateAppDialog so the click and the dismissal report to the
     * same event.
     */
    private class UpdateAppListener(private val activity: Activity, private val usage: UsageEvent, private val startVersion: Long) : DialogCallbacks() {
        override fun onPositiveClicked(dialog: DialogFragment) {
            super.onPositiveClicked(dialog)

            // With no download URL configured nothing is opened, yet the event below still records
            // success.
            val url = FlipboardSettings.config.appDownloadURL
            if (url != null) {
                // Devices flagged by isNookDevice get a store-details intent with a fixed product
                // code; all others open the URL with ACTION_VIEW.
                if (FlipboardManager.isNookDevice) {
                    val intent = Intent()
                    intent.action = "com.bn.sdk.shop.details"
                    intent.putExtra("product_details_ean", "2940043906816")
                    activity.startActivity(intent)
                } else {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }

            usage.set(UsageEvent.CommonEventData.success, 1)
        }

        /**
         * Submits the event built in showUpdateAppDialog, which carries success 0 or 1 depending
         * on whether the button was pressed.
         */
        override fun onDismissed(dialog: DialogFragment) {
            super.onDismissed(dialog)
            usage.submit()
        }

        /**
         * If user has skipped an update and they're required, close out the activity after showing the prompt.
         */
        override fun onCanceled(dialog: DialogFragment) {
            // Re-evaluates the minimum version from the current config against startVersion.
            super.onCanceled(dialog)
            if (isUpdateRequired(startVersion)) {
                activity.finish()
            }
        }
    }

    /**
     * Opens UpdateAccountActivity from the dialog's own fragment and dismisses on either button,
     * without calling the base callbacks.
     */
    internal class UpdateAccountListener(private val fragment: AlertDialogFragment) : DialogCallbacks() {
        override fun onPositiveClicked(dialog: DialogFragment) {
            fragment.startActivity(Intent(fragment.context, UpdateAccountActivity::class.java))
            dialog.dismiss()
        }

        override fun onNegativeClicked(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    /** Asks a signed-out user to log in before [forReason] (e.g. "post"); the login screen opens from the dialog. */
    fun promptLogin(activity: BaseActivity, forReason: String) {
        // The reason string is inserted into the message format and also passed to the login
        // intent.
        ActionDialog.createFromText(activity, activity.getString(R.string.login_required_title), activity.getString(R.string.login_required_message_format, forReason))
            .setPrimaryAction(R.string.log_in_button) {
                activity.startActivity(flipboard.activities.AccountLoginActivity.createIntent(activity, true, false, forReason))
            }
            .setSecondaryAction(R.string.cancel_button)
            .show()
    }

    /** [showConfirmEmailDialog] under the name the feed pages call it by. */
    fun promptConfirmEmail(activity: BaseActivity, sectionId: String?, sectionTitle: String?, emailAddress: String?, forReason: String, navFrom: String) =
        showConfirmEmailDialog(activity, sectionId, sectionTitle, emailAddress, forReason, navFrom)

    /**
     * Show the prompt that asks for user's email
     * @param activity activity to host the prompt
     * @param sectionId section they were in when this called
     * @param sectionTitle title of the section they were in
     * @param emailAddress user's email when they entered the prompt screen
     * @param forReason the action that asked for the email
     * @param navFrom where the confirm email prompt was launched from
     */
    fun showConfirmEmailDialog(
        activity: BaseActivity,
        sectionId: String?,
        sectionTitle: String?,
        emailAddress: String?,
        forReason: String,
        navFrom: String
    ) {
        // With no address on file, this shows a dialog that leads to account settings instead of
        // the confirmation, logs its display and stops.
        if (emailAddress == null || emailAddress.length == 0) {
            val dialog: AlertDialogFragment = AlertDialogFragment().apply {
                val message =
                    if (forReason == "comment")
                        R.string.email_required_comment_message
                    else if (forReason == "flip")
                        R.string.email_required_flip_message
                    else
                        R.string.email_required_message
                setMessageRes(message)
                setPositiveButtonRes(R.string.add_email_button)
                setNegativeButtonRes(R.string.not_now_button)
                setDialogCallbacks(
                        RequireEmailListener(activity)
                )
                showFromActivity(activity, "require_email")
            }

            // send analytic
            val usage: UsageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            // section_id and nav_from may be null or any string the caller passes; they are
            // recorded as given.
            usage.set(UsageEvent.CommonEventData.type, "require_email")
            usage.set(UsageEvent.CommonEventData.section_id, sectionId)
            usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usage.submit()

            return
        }
        val title = activity.getString(R.string.confirm_email_header_title)
        // Same reason mapping as the titles in showMakeProfilePublicDialog, with the email and
        // section title filled into the chosen format.
        val message =
            if (forReason == "comment")
                activity.getString(R.string.confirm_email_comment_message, emailAddress, sectionTitle)
            else if (forReason == "flip")
                activity.getString(R.string.confirm_email_flip_message, emailAddress, sectionTitle)
            else
                activity.getString(R.string.confirm_email_message, emailAddress, sectionTitle)

        val dialog = ActionDialog.createFromText(activity, title, message)

        // set action
        dialog.setPrimaryAction(R.string.send_button) {
            // Sends the confirmation email for the address already on file; the success dialog and
            // its analytic appear only after a successful response.
            FlipboardManager.instance.flapClient.client.updateEmail(emailAddress)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext { result ->
                        if (!result.success) {
                            // Turns an unsuccessful result into an error, so only the toolbar
                            // error note is shown.
                            throw IOException("Error occurred during updateEmail")
                        }
                        val successDialog: AlertDialogFragment = AlertDialogFragment().apply {
                            setTitleRes(R.string.confirm_email_sent_title)
                            setMessageText(activity.getString(R.string.confirm_email_sent_message, emailAddress))
                            setPositiveButtonRes(R.string.open_mail_button)
                            setNegativeButtonRes(R.string.not_now_button)
                            // Each outcome of the success dialog submits a usage event with its
                            // own method, either "open_mail" or "not_now".
                            setDialogCallbacks(object : DialogCallbacks() {
                                override fun onPositiveClicked(dialog: DialogFragment) {
                                    // send analytic
                                    val usage: UsageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                                    usage.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                                    usage.set(UsageEvent.CommonEventData.method, "open_mail")
                                    usage.submit()

                                    // open up the phone's mail app
                                    val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                                    // The selector intent launches the device's email app at its
                                    // main screen.
                                    startActivity(intent)
                                }

                                // Dismissing without opening mail is logged as "not_now".
                                override fun onCanceled(dialog: DialogFragment) {
                                    // send analytic
                                    val usage: UsageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                                    usage.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                                    usage.set(UsageEvent.CommonEventData.method, "not_now")
                                    usage.submit()
                                }
                            })
                            showFromActivity(activity, "confirm_success_dialog")
                        }

                        // send analytic
                        val usage: UsageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                        // Logged once the success dialog has been shown.
                        usage.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                        usage.submit()
                    }
                    .doOnError {
                        activity.toolbarHelper.notification(activity.getString(R.string.update_email_error))
                    }
                    .subscribe(ResultSubscriber<FlapObjectResult<String>>())

            // send analytic
            val usage: UsageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            // Submitted as soon as Send is tapped, before the request's result arrives, because
            // the request runs asynchronously.
            usage.set(UsageEvent.CommonEventData.method, "tap_send")
            usage.set(UsageEvent.CommonEventData.type, "confirm_email")
            usage.set(UsageEvent.CommonEventData.section_id, sectionId)
            usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usage.submit()
        }

        // Not now submits its own click event while the dialog closes.
        dialog.setSecondaryAction(R.string.not_now_button) {
            // send analytic
            val usage: UsageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usage.set(UsageEvent.CommonEventData.method, "tap_not_now")
            usage.set(UsageEvent.CommonEventData.type, "confirm_email")
            usage.set(UsageEvent.CommonEventData.section_id, sectionId)
            usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usage.submit()
        }
        dialog.show()

        // send analytic
        val usage: UsageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        // Display event logged right after show(), separate from the click events above.
        usage.set(UsageEvent.CommonEventData.type, "confirm_email")
        usage.set(UsageEvent.CommonEventData.section_id, sectionId)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
    }

    /**
     * Sends the user to the account detail settings to add an email; both buttons dismiss the
     * dialog.
     */
    private class RequireEmailListener(private val activity: BaseActivity) : DialogCallbacks() {
        override fun onPositiveClicked(dialog: DialogFragment) {
            ActivityNavigator.openAccountSettings(activity, "detail")
            dialog.dismiss()
        }

        override fun onNegativeClicked(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }
}
