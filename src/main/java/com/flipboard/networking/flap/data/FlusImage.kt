/*
 * Serializable image reference holding only a URL, empty when absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class FlusImage {
    val url: String = ""
}
