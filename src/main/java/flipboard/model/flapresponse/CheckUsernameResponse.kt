/*
 * Both flags default to false, so a reply without them reads as invalid and unavailable.
 */
package flipboard.model.flapresponse

/** Whether a user name is well formed ([valid]) and free ([available]). */
class CheckUsernameResponse : FlipboardBaseResponse() {
    var username: String? = null
    var valid: Boolean = false
    var available: Boolean = false
}
