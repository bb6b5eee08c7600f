/*
 * Serializable purchase outcome carrying a success flag, message and new Long balance.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class ShopPurchaseResponse(
    val success: Boolean,
    val message: String,
    val newBalanceMicroGene: Long,
)
