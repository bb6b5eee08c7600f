/*
 * Immutable Bitcoin receipt record, serializable through kotlinx.serialization, pairing a
 * transaction with granted slots.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class BtcReceiptDto(
    val txid: String,
    val amountSat: Long,
    val confirmations: Int,
    val seenAtMs: Long,
    val slotsGranted: Int,
)
