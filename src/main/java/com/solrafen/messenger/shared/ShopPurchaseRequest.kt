package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * Request body for a shop purchase.
 * [accountId] — sender's account ID
 * [itemType]  — type key of the item to buy
 * [itemId]    — optional item instance ID
 */
@Serializable
data class ShopPurchaseRequest(
    val accountId: String,
    val itemType: String,
    val itemId: String? = null
)
