/*
 * Each call resets HappyUser's crash state and does nothing else.
 */
package app.feed

/**
 * Runs on an uncaught exception (Logger's handler): the crash restarts the crash-free count that
 * gates the happy-user prompt.
 */
object CrashHooks {
    @JvmStatic
    fun onCrash() = HappyUser.resetCrashState()
}
