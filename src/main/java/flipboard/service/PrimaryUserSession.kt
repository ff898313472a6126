/*
 * Wraps a UserManager as the primary user's session holder.
 */
package flipboard.service

class PrimaryUserSession(user: UserManager) : UserHolder(user)
