/*
 * Serializable image record holding URLs at several sizes, original dimensions and hints,
 * attribution, and whether the image may be saved.
 */
package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes, falling back to null, 0 or
 * true.
 */
@Serializable
class Image(
    val originalURL: String? = null,
    val smallURL: String? = null,
    val mediumURL: String? = null,
    val largeURL: String? = null,
    val xlargeURL: String? = null,
    val original_width: Int = 0,
    val original_height: Int = 0,
    val original_hints: String? = null,
    val attribution: String? = null,
    val canSaveImage: Boolean = true
)
