/*
 * Gives account and settings screens their own names for calls on the sign-in handler, the API,
 * the user manager, the activity and the manager, each forwarding straight to one existing member.
 * None adds logic beyond parsing the legal text as HTML in legacy mode. applyDefaultBehavior reads
 * and writes swipeBackEnabled, so setting it changes the activity's gesture setting itself.
 */
package flipboard.activities

import flipboard.model.UserService
import flipboard.service.FlipboardApi
import flipboard.service.UserManager
import signin.GoogleSignInHandler

/** The change-email page's name for [GoogleSignInHandler.Companion.isAvailable]. */
internal fun GoogleSignInHandler.Companion.isGooglePlayServicesAvailable(context: android.content.Context): Boolean = isAvailable(context)

/** A new email for the signed-in account, allowed with its password; the reply is the updated user. */
internal fun FlipboardApi.changeEmail(email: String, password: String) = updateAccount(email, password)

/** Keeps the services the server returned as the user's own. */
internal fun UserManager.setServices(services: List<UserService>?) = syncServices(services)

/** Whether the screen keeps the default swipe-to-go-back gesture (the login form turns it off). */
internal var FlipboardActivity.applyDefaultBehavior: Boolean
    get() = swipeBackEnabled
    set(value) {
        // No separate copy is kept; the activity's own flag is the only state.
        swipeBackEnabled = value
    }

/** The legal notice shown on the About screen, from its HTML text. */
internal fun flipboard.service.FlipboardManager.legalNoticeHtml(): CharSequence =
        androidx.core.text.HtmlCompat.fromHtml(context.getString(app.R.string.legal_text), androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY)

/** The signed-in user's synced state, for this user's uid. */
internal fun flipboard.service.FlipboardManager.userState(): flipboard.model.UserState = currentUser.stateCopy

/** The uid the state belongs to. */
internal val flipboard.model.UserState.id: Long get() = userid
