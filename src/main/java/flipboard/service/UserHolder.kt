/*
 * Sealed base giving each session kind a UserManager for exhaustive matching.
 */
package flipboard.service

sealed class UserHolder(val user: UserManager)
