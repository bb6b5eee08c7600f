package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

// ===== Coin Transfer =====
@Serializable
data class CoinTransferRequest(
    val fromAccountId: String,
    val toAccountId: String,
    val amountMicroGene: Long,
    val transferId: String,
    val signature: String
)
