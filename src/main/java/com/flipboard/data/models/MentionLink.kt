package com.flipboard.data.models

import kotlinx.serialization.Serializable

/** A mention in a comment: the user it links to and its [start, length] in the text. */
@Serializable
data class MentionLink(
    val userid: String,
    val range: List<Int>,
)
