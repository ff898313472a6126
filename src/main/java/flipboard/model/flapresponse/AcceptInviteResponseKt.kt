@file:JvmName("AcceptInviteResponseKt")

package flipboard.model.flapresponse

/**
 * Returned from [AcceptInviteResponse] when the user tries to accept a contributor invite to a magazine but the requirements
 * for becoming a contributor are not met.
 */
const val MAGAZINE_CONTRIBUTOR_REQUIREMENTS_NOT_MET_ERROR_CODE = 1118
