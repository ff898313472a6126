package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/** One result of a section search (a profile offered for an @mention). */
@Serializable
data class SearchItemResult(
    val username: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val mentionValue: String? = null,
    val followed: Boolean = false,
    val network: String? = null,
)
