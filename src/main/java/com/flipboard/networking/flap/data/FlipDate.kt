package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Provides date information.
 *
 * @property date Date string, serialized under the "$date" key
 * @constructor Create FlipDate
 */
@Serializable
class FlipDate(
        @SerialName("\$date")
        val date: String = ""
)
