package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * Response to creating an invite; sentence and expiresAtMs must be present to decode.
 */
@Serializable
data class CreateInviteResponse(
    val sentence: String,
    val expiresAtMs: Long,
    // Both default to 0 when absent from the payload.
    val distributionsUsedAfter: Int = 0,
    val nextCostMicroGene: Long = 0L,
)
