package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * A shop catalogue item.
 * [type]          — machine-readable key
 * [displayName]   — human label shown to the user
 * [costMicroGene] — price in micro-gene
 * [requiredTier]  — required account tier
 */
@Serializable
data class ShopItem(
    val type: String,
    val displayName: String,
    val costMicroGene: Long,
    val requiredTier: String
)
