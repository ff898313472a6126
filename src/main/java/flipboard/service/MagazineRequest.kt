/*
 * Carries a magazine remote id together with the user manager passed to UserHolder.
 */
package flipboard.service

class MagazineRequest(user: UserManager, val magazineRemoteId: String) : UserHolder(user)
