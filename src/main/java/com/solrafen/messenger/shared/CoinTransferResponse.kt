/*
 * Serializable reply to a coin transfer: a success flag and an optional message.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * Because message defaults to null, input without it still decodes.
 */
@Serializable
data class CoinTransferResponse(
    val success: Boolean,
    val message: String? = null
)
