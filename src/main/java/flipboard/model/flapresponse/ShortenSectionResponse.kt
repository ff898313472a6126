/*
 * The String type argument makes the inherited result hold the short URL as text.
 */
package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult

/** A short link for a section: [result] is the short URL, [permalink] the full one. */
class ShortenSectionResponse : FlapObjectResult<String>() {
    var permalink: String? = null
}
