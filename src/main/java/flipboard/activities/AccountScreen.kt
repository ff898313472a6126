/*
 * index must match the child position in the flipper, so reordering the layout's pages means
 * changing these numbers as well.
 */
package flipboard.activities

/**
 * The pages of the account login [android.widget.ViewFlipper], in their child order; [usageName]
 * is the screen's name in usage events.
 */
enum class AccountScreen(val index: Int, val usageName: String) {
    BUTTONS(0, "sign_in_buttons"),
    EMAIL_INPUT(1, "email_input"),
    DETAILS_INPUT(2, "details_input"),
    LOGIN_LINK_CHECK_EMAIL(3, "login_link_check_email")
}
