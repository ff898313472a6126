package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Wrapper class with metadata about a Flap API response that contains a list of T objects.
 *
 * @property result list of T objects returned with the request
 * @constructor Create FlapListResponse
 */
@Serializable
data class FlapListResponse<T>(
    val result: ResultList<T>
): FlapResult()
