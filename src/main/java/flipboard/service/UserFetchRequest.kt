package flipboard.service

/**
 * Wraps only a user manager and holds nothing beyond what UserHolder holds.
 */
class UserFetchRequest(user: UserManager) : UserHolder(user)
