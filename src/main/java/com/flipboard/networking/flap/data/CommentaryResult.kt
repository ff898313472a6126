/*
 * Serializable result that wraps a list of commentary items as a FlapResult.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentaryResult(
    val items: List<CommentaryResultItem>
) : FlapResult()
