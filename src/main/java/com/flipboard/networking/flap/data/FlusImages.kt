/*
 * Holds optional image variants by size, each null when absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class FlusImages {
    val original: FlusImage? = null
    val xlarge: FlusImage? = null
    val large: FlusImage? = null
    val medium: FlusImage? = null
    /**
     * Still deserialized, but private, so other code cannot read it.
     */
    private val small: FlusImage? = null
}
