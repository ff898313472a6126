/*
 * Login result handler that runs the stored callback only when login succeeds; a null callback
 * does nothing.
 */
package flipboard.gui.section

import app.onboarding.LoginResult

internal class InviteCheckCallback(
    private val onSuccess: (() -> Unit)?
) : (LoginResult) -> Unit {
    override fun invoke(it: LoginResult) {
        if (it.success) {
            onSuccess?.invoke()
        }
    }
}
