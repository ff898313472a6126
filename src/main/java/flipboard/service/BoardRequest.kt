/*
 * Carries a board remote id together with the user manager given to UserHolder.
 */
package flipboard.service

class BoardRequest(user: UserManager, val boardRemoteId: String) : UserHolder(user)
