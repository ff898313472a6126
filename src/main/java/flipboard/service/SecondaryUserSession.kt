/*
 * Wraps a UserManager as a secondary user's session holder.
 */
package flipboard.service

class SecondaryUserSession(user: UserManager) : UserHolder(user)
