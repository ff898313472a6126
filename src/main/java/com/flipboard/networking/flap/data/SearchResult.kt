/*
 * Serializable search response with a nullable category list, code and time, each null when
 * absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult(
    val stream: List<SearchResultCategory>? = null,
    val code: Int? = null,
    val time: Long? = null
)
