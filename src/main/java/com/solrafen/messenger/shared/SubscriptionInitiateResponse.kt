/*
 * Holds a subscription session's id, code, nullable addresses and millisecond expiry for kotlinx
 * serialization.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionInitiateResponse(
    val sessionId: Long,
    val code: String,
    val btcAddress: String?,
    val ethAddress: String?,
    val tronAddress: String?,
    val expiresAtMs: Long,
)
