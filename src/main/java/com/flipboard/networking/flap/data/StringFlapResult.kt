/*
 * Serializable FlapResult subtype carrying one nullable string result, null when absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class StringFlapResult(
    val result: String? = null
) : FlapResult()
