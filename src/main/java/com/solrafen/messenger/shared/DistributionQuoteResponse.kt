/*
 * Serializable quote with an account's distribution count, its limits, the next cost in
 * micro-gene, and whether another is allowed.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class DistributionQuoteResponse(
    val accountId: String,
    val distributionsUsed: Int,
    val freeLimit: Int,
    val hardCap: Int,
    val nextCostMicroGene: Long,
    val allowed: Boolean,
)
