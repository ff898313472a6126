package flipboard.galleNex

import flipboard.model.FlapObjectResult
import flipboard.model.Magazine

/**
 * The answer to the create-magazine call (FlipboardApi.galleNex): the FLAP envelope and the
 * magazine the server made.
 */
class GalleNexResponse : FlapObjectResult<Magazine>() {
    @JvmField
    var magazine: Magazine? = null
}
