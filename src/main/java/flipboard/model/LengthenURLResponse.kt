/*
 * Wraps the lengthen reply, whose result carries the expanded URL and its app link as fields that
 * Java can read.
 */
package flipboard.model

/** The long form of a short (flip.it) link: the URL and the app link it stands for. */
class LengthenURLResponse : FlapObjectResult<LengthenURLResponse.Result>() {
    class Result {
        @JvmField
        var url: String? = null

        @JvmField
        var link: String? = null
    }
}
