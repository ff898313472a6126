/*
 * Serializable, mutable search category holding a title, category, result items and moreResult,
 * all null by default.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResultCategory(
    var categoryTitle: String? = null,
    var category: String? = null,
    var searchResultItems: List<SearchItemResult>? = null,
    var moreResult: String? = null
)
