/*
 * Serializable subscription state for an account; expiresAtMs is nullable, unlike openRoomSlots.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionStatusResponse(
    val accountId: String,
    val tier: String,
    val expiresAtMs: Long?,
    val openRoomSlots: Int,
)
