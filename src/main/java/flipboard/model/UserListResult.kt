/*
 * JvmField exposes both to Java as plain fields; both stay null until parsing sets them.
 */
package flipboard.model

/** A page of users (followers, suggested follows), with the key of the next page. */
class UserListResult : FlapObjectResult<Any>() {
    @JvmField
    var items: List<FeedSectionLink>? = null

    @JvmField
    var pageKey: String? = null
}
