/*
 * Wraps a UserManager as a UserHolder without adding members.
 */
package flipboard.service

class UserSession(user: UserManager) : UserHolder(user)
