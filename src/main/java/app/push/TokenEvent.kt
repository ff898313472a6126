/*
 * Carries a freshly generated token that onNewToken emits for readFlag users.
 */
package app.push

class TokenEvent(
    private val token: String
) : PushEvent()
