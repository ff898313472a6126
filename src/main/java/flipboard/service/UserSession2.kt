/*
 * Adds nothing to UserHolder; the given UserManager goes straight to its constructor.
 */
package flipboard.service

class UserSession2(user: UserManager) : UserHolder(user)
