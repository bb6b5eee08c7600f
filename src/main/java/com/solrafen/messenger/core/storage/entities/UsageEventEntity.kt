package com.solrafen.messenger.core.storage.entities

/**
 * id is 0 unless given; timestampMs must be supplied explicitly.
 */
data class UsageEventEntity(
    val id: Long = 0,
    val type: String,
    val timestampMs: Long,
    val mintedMicroGene: Long
)
