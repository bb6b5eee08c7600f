/*
 * Serializable record of one usage event: its type, timestamp and minted amount.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class UsageEventDto(
    val type: String,
    val timestampMs: Long,
    val mintedMicroGene: Long,
)
