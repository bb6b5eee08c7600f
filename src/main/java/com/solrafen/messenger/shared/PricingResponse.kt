/*
 * Serializable payload of Pro and Premium monthly USD prices, their Long micro-gene bonuses, and
 * shop items.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class PricingResponse(
    val proMonthlyUsd: Double,
    val premiumMonthlyUsd: Double,
    val proGeneBonusMicroGene: Long,
    val premiumGeneBonusMicroGene: Long,
    val items: List<ShopItem>,
)
