/*
 * The ids the network layer reads; only userId is never null.
 */
package app.settings

/** Who is using the app, as the network layer adds it to each backend request. */
interface UserInfoProvider {
    val userId: String
    val udid: String?
    val tuuid: String?
    val sessionId: String?
}
