package flipboard.model.flapresponse

import base.SidebarGroupBase

/**
 * valid defaults to false, so an absent field reads as invalid.
 */
class CheckEmailResponse(val valid: Boolean = false, val errorcode: Int) : SidebarGroupBase() {
    companion object {
        /**
         * Error code for a malformed email address.
         */
        const val ERRORCODE_INVALID_EMAIL_ADDRESS = 3108

        /**
         * An account has already been created for the given email address.
         */
        const val ERRORCODE_ACCOUNT_ALREADY_EXISTS = 3109
    }
}
