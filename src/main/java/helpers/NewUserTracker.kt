/*
 * Sets the current user's dirty flag after sign-in, based on whether the account already existed.
 */
package helpers

import flipboard.service.FlipboardManager

/** Marks whether the user who just signed in has local state the server must receive. */
object NewUserTracker {
    /**
     * A new account carries what was picked before signing up (first launch topics, follows), so its
     * state is marked dirty to be sent up; an existing account keeps the server's state.
     */
    @JvmStatic
    fun markUserDirty(loggedIntoExistingAccount: Boolean) {
        // An existing account yields false, so the server's state is kept. A new account yields
        // true, so the local state is sent up.
        FlipboardManager.instance.currentUser.isDirty = !loggedIntoExistingAccount
    }
}
