package com.solrafen.messenger.core.storage.entities

/**
 * id defaults to 1, so wallets built without an id share that key.
 */
data class WalletEntity(
    val id: Int = 1,
    val balanceMicroGene: Long,
    val vaultBalanceMicroGene: Long = 0,
    val totalEarnedMicroGene: Long,
    val joinedAtMs: Long,
    val premineApplied: Boolean
)
