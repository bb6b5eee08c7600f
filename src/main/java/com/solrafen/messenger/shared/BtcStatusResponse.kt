/*
 * Holds one account's BTC payment status for serialization: address, satoshi totals, earned slots,
 * next-slot progress and recent receipts.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * btcAddress is the only nullable field; kotlinx.serialization also needs BtcReceiptDto to be
 * serializable to encode recentReceipts.
 */
@Serializable
data class BtcStatusResponse(
    val accountId: String,
    val btcAddress: String?,
    val totalReceivedSat: Long,
    val slotsEarned: Int,
    val nextSlotCostSat: Long,
    val progressTowardNextSlotSat: Long,
    val recentReceipts: List<BtcReceiptDto>,
    val lastCheckedAtMs: Long,
)
