/*
 * Pairs an optional typed FlusResult with an optional raw JSON object.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class FlipusResult {
    val flus: FlusResult? = null
    val flip: JsonObject? = null
}
