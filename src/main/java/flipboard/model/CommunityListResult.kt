/*
 * Adds the community list to the reply envelope; it is null when the reply omits it.
 */
package flipboard.model

/** The backend's answer listing communities (group magazines) a user belongs to, joined or left. */
class CommunityListResult : FlapObjectResult<Any>() {
    val communities: List<Magazine>? = null
}
