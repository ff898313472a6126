package onboarding

import app.rx.ValueSubject
import flipboard.service.UserManager

/**
 * Onboarding events shared by the screens that show the signed-in user.
 */
object OnboardingUtil {
    /** Posted by FlipboardManager.switchUser with the user that became current. */
    val userChanged = ValueSubject<UserManager>()
}
