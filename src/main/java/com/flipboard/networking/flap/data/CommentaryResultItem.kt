/*
 * Serializable commentary entry whose fields all default to null, so each may be absent when
 * decoded.
 */
package com.flipboard.networking.flap.data

import com.flipboard.networking.flap.response.Item
import kotlinx.serialization.Serializable

@Serializable
data class CommentaryResultItem(
    val id: String? = null,
    val commentsPageKey: String? = null,
    val commentCount: Int? = null,
    val commentary: List<Item?>? = null
)
