package com.flipboard.data.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A mention in a comment: the user it links to and its [start, length] in the text. */
@Serializable
data class MentionLink(
    val userid: String,
    val range: List<Int>,
) {
    /** As a form field (the comments screen sends each as a `link` field): JSON, as the compose sheet encodes it. */
    override fun toString(): String = Json.encodeToString(serializer(), this)
}
