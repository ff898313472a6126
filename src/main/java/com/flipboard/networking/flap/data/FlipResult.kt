/*
 * Serializable record of an item's link, text, publisher details, optional date and image sets,
 * with empty defaults when fields are absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class FlipResult {
    val url: String = ""
    val title: String = ""
    val description: String = ""
    val author: String = ""
    val publisherName: String = ""
    val publisherAvatar: String = ""
    val articleDate: FlipDate? = null
    val images: List<FlusImages> = emptyList()
}
