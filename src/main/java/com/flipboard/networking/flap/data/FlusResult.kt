/*
 * Serializable pair of a url and an ok flag; fields missing from input take their declared
 * defaults.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class FlusResult(
    val url: String = "",
    val ok: Boolean = false,
)
