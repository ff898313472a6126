/*
 * Declares a serializable error type that carries no properties.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class ErrorResponse
