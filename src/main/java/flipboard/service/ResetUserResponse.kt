/*
 * Carries an action string; isResetUser is true only for resetUser.
 */
package flipboard.service

data class ResetUserResponse(val action: String?) {
    val isResetUser: Boolean
        get() = action == "resetUser"
}
