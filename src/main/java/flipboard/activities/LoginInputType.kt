/*
 * Lists the steps of the email login and signup form, each pairing header, subheader and button
 * string resources with a flag for the password limit.
 */
package flipboard.activities

import app.R.string as StringRes

internal enum class LoginInputType(
    val headerTextResId: Int,
    val subheaderTextResId: Int,
    val buttonTextResId: Int,
    val enforcePasswordCharacterLimit: Boolean
) {
    INPUT_EMAIL(StringRes.email_header, StringRes.email_subheader, StringRes.continue_button, false),
    INPUT_EMAIL_LOGIN_ONLY(StringRes.log_in, StringRes.log_in_subheader, StringRes.continue_button, false),
    INPUT_PASSWORD_LOGIN(StringRes.log_in, StringRes.log_in_subheader, StringRes.log_in, false),
    /**
     * Only the signup step enforces the password character limit.
     */
    INPUT_PASSWORD_SIGNUP(StringRes.sign_up, StringRes.sign_up_subheader, StringRes.sign_up, true)
}
