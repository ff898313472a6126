package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The backend's answer to a posted comment or reply: the new comment's id, or an error code. */
@Serializable
data class CommentPostResult(
    val success: Boolean = false,
    val commentId: String? = null,
    @SerialName("errorcode")
    val errorCode: Int? = null,
    val errormessage: String? = null,
)
