/*
 * Carries the user's magazine list as a field Java can read; it is null when absent.
 */
package flipboard.model

/** The backend's list of a user's magazines (own or as contributor). */
class MagazineListResult : FlapObjectResult<Any>() {
    @JvmField
    var magazines: List<Magazine>? = null
}
