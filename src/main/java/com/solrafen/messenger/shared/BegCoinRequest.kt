/*
 * Serializable payload that names the sender account and the amount for a new beg-coin request.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class BegCoinRequest(
    val fromAccountId: String,
    val amountMicroGene: Long
)
