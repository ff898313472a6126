/*
 * Reports a user switch with the new user, previous user and a possibly null token.
 */
package app.push

import flipboard.service.UserManager

class TokenChangeEvent(
    private val current: UserManager,
    private val old: UserManager?,
    private val token: String?
) : PushEvent()
