package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/** A link to a section as the backend sends it inside an item (author, mention, magazine). */
@Serializable
class SectionLink(
    val id: String? = null,
    val title: String? = null,
    val userNameOfCover: String? = null,
    val remoteId: String = "",
    val service: String? = null,
    val image: Image? = null,
    val description: String? = null,
    val shortTitle: String? = null,
    val edition: String? = null,
    val lang: String? = null,
    val isPublic: Boolean? = null,
    val tags: List<String>? = null,
    val refersTo: List<String>? = null,
)
