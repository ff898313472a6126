package onboarding

/**
 * Posted on [app.onboarding.FirstLaunchManager.loginEvents] when the account login flow finishes.
 */
sealed class LoginEvent

/** The user signed into an account that already existed. */
class LoggedIntoExistingEvent : LoginEvent()

/** The user created a new account. */
class NewAccountEvent : LoginEvent()
