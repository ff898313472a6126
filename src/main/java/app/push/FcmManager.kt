/*
 * Routes Firebase token and message callbacks down one of two paths, depending on the current
 * user's readFlag. Users with the flag set get TokenEvent, NotificationEvent and TokenChangeEvent
 * objects emitted on pendingEvents. For all other users, fetchTokenAndRegister sends the token to
 * flap and NotificationHandler shows the messages. The persisted fcmRegisteredWithFlap flag and
 * the in-memory registrationPending guard together keep a token from being registered twice.
 * onNewToken and onUserChanged clear the persisted flag so the next attempt runs again.
 */
package app.push

import android.content.Context
import android.util.Log
import app.feed.HelpshiftManager
import app.feed.FlipboardShortcutManager
import app.feed.Logger
import json.JsonMapper
import notifications.NotificationHandler
import rx.ResultSubscriber
import app.rx.ValueSubject
import app.util.booleanPreference
import com.google.firebase.messaging.FirebaseMessaging
import flipboard.model.NotificationMessage
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.UserManager
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Handles FCM token registration and incoming push messages.
 *
 * Depending on the user, tokens and messages are either forwarded as [PushEvent]s
 * or handled here directly by registering the token with flap and showing notifications.
 */
object FcmManager {
    private var suppressed: Boolean = false

    /**
     * The flag is stored in shared preferences with a default of false, so a successful
     * registration survives restarts until a new token or a user change resets it.
     */
    var fcmRegisteredWithFlap: Boolean by AppPreferences.sharedPreferences.booleanPreference(null, false)

    /**
     * Held in memory only, this is set before the flap call and cleared in doFinally, so
     * overlapping token callbacks can't start a second request while one is in flight.
     */
    private var registrationPending: Boolean = false
    private val logger: Logger = Logger.getOrCreate("fcm")
    private val pendingEvents: ValueSubject<PushEvent> = ValueSubject()

    /**
     * Returns false only when isBoxer is true and the shortcut manager reports the app installed
     * on this device.
     */
    private fun notificationsAllowed(): Boolean {
        val manager = FlipboardManager.instance
        return !manager.isBoxer ||
                !FlipboardShortcutManager.isFlipboardAppInstalled(manager.context)
    }

    /**
     * Copies payload keys into the message, and a missing key leaves its field null. A numeric
     * field that fails to parse is logged and left at its default, so one bad value doesn't lose
     * the whole notification.
     */
    private fun buildNotificationMessage(intent: Map<String, String>): NotificationMessage {
        return NotificationMessage().apply {
            uid = intent["uid"]
            title = intent["title"]
            alert = intent["alert"]
            actionURL = intent["actionURL"]
            ignoreUid = intent["ignoreUid"]
            smallImage = intent["smallImage"]
            largeImage = intent["largeImage"]
            try {
                // For example "12345" becomes 12345L, while "abc" throws and is caught below
                // without setting dateSent.
                intent["dateSent"]?.let { dateSent = it.toLong() }
            } catch (e: NumberFormatException) {
                if (Logger.MAIN.isEnabled) {
                    Log.w(Logger.baseTag, "notification dateSent is not a number", e)
                }
            }

            usage_event_type = intent["usage_event_type"]
            flab_cell_id = intent["flab_cell_id"]
            flab_experiment_id = intent["flab_experiment_id"]

            try {
                intent["expireAt"]?.let { expireAt = it.toLong() }
            } catch (e: NumberFormatException) {
                if (Logger.MAIN.isEnabled) {
                    Log.w(Logger.baseTag, "notification expireAt is not a number", e)
                }
            }
            // If the group JSON decodes to null, group is not assigned.
            intent["group"]?.let { groupNameString ->
                JsonMapper.fromJson(groupNameString, NotificationMessage.Group::class.java)
                    ?.let { group = it }
            }
        }
    }

    /**
     * Registers the current user with the push-notification service.
     */
    @JvmStatic
    fun registerCurrentUser() {
        val currentUser = FlipboardManager.instance.currentUser
        fetchTokenAndRegister(currentUser)
    }

    /**
     * Gets the FCM token; passes null if it could not be obtained.
     */
    @JvmStatic
    fun fetchFcmToken(onToken: (String?) -> Unit) {
        // Reading task.result throws when the Firebase task failed, and the catch turns that into
        // a null token for the caller.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                try {
                    onToken(task.result)
                } catch (e: Exception) {
                    onToken(null)
                }
            }
    }

    private fun isUserSignedIn(
        user: UserManager = FlipboardManager.instance.currentUser
    ): Boolean {
        // Whether a user counts as signed in here depends only on readFlag.
        return user.readFlag
    }

    /**
     * The lock covers only the call to fetchFcmToken; the token callback runs later, outside it,
     * which is why registrationPending is needed.
     */
    @Synchronized
    private fun fetchTokenAndRegister(user: UserManager) {
        fetchFcmToken { token ->
            if (token == null) {
                logger.d("FCM token is null when trying to register")
            } else {
                logger.d(
                    "Trying to register with flap, already registered: $fcmRegisteredWithFlap," +
                            " already registering something else: $registrationPending"
                )
                if (!fcmRegisteredWithFlap && !registrationPending) {
                    logger.d(
                        "User logged in: ${user.hasUid}, can show ${notificationsAllowed()}"
                    )

                    // Registration requires a uid, permission to notify and a false readFlag,
                    // because readFlag users receive their tokens as events instead.
                    if (user.hasUid && notificationsAllowed() &&
                        !isUserSignedIn(user)
                    ) {
                        registrationPending = true
                        logger.d("Actually starting to register with flap")

                        // Runs on the io scheduler. On error, fcmRegisteredWithFlap stays false,
                        // so the next call retries, and doFinally clears the pending guard after
                        // either outcome.
                        FlipboardManager.instance.flapClient.assets.registerNotification(token)
                            .subscribeOn(Schedulers.io())
                            .doOnComplete {
                                fcmRegisteredWithFlap = true
                                logger.d("Successfully registered with flap")
                            }
                            .doOnError { error ->
                                if (Logger.MAIN.isEnabled) {
                                    Log.w(Logger.baseTag, "registerNotification failed: $error")
                                }
                            }
                            .doFinally {
                                registrationPending = false
                            }
                            .subscribe(ResultSubscriber())
                    }
                }
            }
        }
    }

    /**
     * Users without a uid are skipped, since there is nothing to unregister them by on the server.
     */
    private fun unregisterUser(user: UserManager) {
        if (user.hasUid) {
            fetchFcmToken { token ->
                FlipboardManager.instance.flapClient.assets
                    .unregisterNotification(user.uid, token)
                    .subscribeOn(Schedulers.io())
                    .doOnComplete {
                        logger.d("Device unregistered on server: $user")
                    }
                    .doOnError { error ->
                        if (Logger.MAIN.isEnabled) {
                            Log.w(Logger.baseTag, "unregisterNotification failed: $error")
                        }
                    }
                    .subscribe(ResultSubscriber())
            }
        }
    }

    /**
     * Called when a new token is generated.
     */
    fun onNewToken(token: String) {
        logger.d(
            "Got a new token: $token, user anonymous: " +
                    FlipboardManager.instance.currentUser.isFlipboardAccountMissing
        )

        // The new token has not been registered with flap, so the persisted flag must be cleared
        // or fetchTokenAndRegister would skip it.
        fcmRegisteredWithFlap = false

        if (isUserSignedIn()) {
            logger.d("Sending token to Briefing")
            pendingEvents.emit(TokenEvent(token))
        } else {
            logger.d("Sending token to Readerly")
            val currentUser = FlipboardManager.instance.currentUser
            // This asks Firebase for the token again instead of using the one passed in.
            fetchTokenAndRegister(currentUser)
        }

        // HelpshiftManager receives the token on both paths.
        HelpshiftManager.registerToken(token)
    }

    /**
     * Called when a message is received.
     */
    fun onMessageReceived(context: Context, data: Map<String, String>) {
        // A true result means HelpshiftManager consumed the message, and it then goes nowhere
        // else.
        if (!HelpshiftManager.handlePush(data)) {
            if (isUserSignedIn()) {
                pendingEvents.emit(NotificationEvent(context, data))
            } else if (notificationsAllowed() && !suppressed) {
                NotificationHandler.showNotification(context, buildNotificationMessage(data))
            }
        }
    }

    /**
     * Registers the given user for push notifications.
     */
    fun onUserLoggedIn(user: UserManager) {
        fetchTokenAndRegister(user)
    }

    /**
     * Unregisters the old user, if any, and registers the current one.
     */
    fun onUserChanged(current: UserManager, old: UserManager?) {
        if (old != null) {
            unregisterUser(old)
        }

        // Cleared so the new user's registration is not skipped because of the previous user's
        // success.
        fcmRegisteredWithFlap = false

        // The event is emitted when the token fetch finishes, regardless of readFlag, and its
        // token may be null if the fetch failed.
        fetchFcmToken { token ->
            pendingEvents.emit(TokenChangeEvent(current, old, token))
        }

        // This check reads FlipboardManager's current user, not the current parameter.
        if (!isUserSignedIn()) {
            fetchTokenAndRegister(current)
        }
    }
}

/**
 * Wraps hasUid() so it can be read as a property, and is visible only within this file.
 */
private val UserManager.hasUid: Boolean get() = hasUid()
