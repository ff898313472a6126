package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Wrapper class with metadata about a single-object Flap API response.
 *
 * @property success if the request was successful.
 * @property code Result code of the request.
 * @property message Message accompanying the response.
 * @property time Timestamp of the response.
 * @property errorcode If an error occurred, contains an error code.
 * @property errormessage If an error occurred, contains human-readable information about the error.
 * @property displaymessage If an error occurred, contains a human-readable string that might be presented to the user.
 * @constructor Create FlapResult
 */
@Serializable
open class FlapResult(
    var success: Boolean = false,
    var code: Int = 0,
    var message: String? = null,
    var time: Long = 0,
    var errorcode: Int = 0,
    var errormessage: String? = null,
    var displaymessage: String? = null
)
