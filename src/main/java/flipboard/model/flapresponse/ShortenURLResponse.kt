/*
 * Same shape as the section variant: a String result plus an optional permalink.
 */
package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult

/** A short link for a URL: [result] is the short URL. */
class ShortenURLResponse : FlapObjectResult<String>() {
    var permalink: String? = null
}
