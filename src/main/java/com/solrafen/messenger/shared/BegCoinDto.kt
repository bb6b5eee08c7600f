/*
 * Serializable beg-coin record: id, sender account, amount, status text and creation time in
 * milliseconds; chonsu defaults to 0.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class BegCoinDto(
    val id: Long,
    val fromAccountId: String,
    val amountMicroGene: Long,
    val status: String,
    val createdAtMs: Long,
    val chonsu: Int = 0
)
