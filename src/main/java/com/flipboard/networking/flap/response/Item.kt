package com.flipboard.networking.flap.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One comment (or reply) of a commentary answer, as the backend sends it. */
@Serializable
class Item(
    val id: String = "",
    val authorId: String? = null,
    val authorName: String? = null,
    val updatedAt: Long = 0,
    val body: String? = null,
    val htmlBody: String? = null,
    val action: String? = null,
    val authorImage: Image? = null,
    val likesCount: Int = 0,
    val replies: List<Item>? = null,
    val reason: String? = null,
    @SerialName("sectionLinks")
    val sectionLinkItems: List<SectionLink>? = null,
    val status: String? = null,
    val liked: Boolean = false,
    val canReply: Boolean = true,
)
