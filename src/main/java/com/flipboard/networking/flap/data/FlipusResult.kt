package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable
import ko.t_2

/**
 * Both parts are optional; a missing key leaves that part null.
 */
@Serializable
class FlipusResult {
    val flus: FlusResult? = null
    val flip: t_2? = null
}
