/*
 * Carries an account together with the user manager passed to UserHolder.
 */
package flipboard.service

class AccountRequest(user: UserManager, val account: Account) : UserHolder(user) {}
