package events

/** Posted on [AppEvents.bus] after the user logged out; [restarted] when the app went back to its launch screen. */
class LogoutEvent(val restarted: Boolean)
