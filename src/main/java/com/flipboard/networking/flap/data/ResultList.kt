/*
 * Generic serializable wrapper that holds decoded items of type T under a results key.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Unlike FlusResult, results has no default, so input without results fails to decode.
 */
@Serializable
data class ResultList<T>(val results: List<T>)
