/*
 * Prices each distribution: the first five are free, then the cost grows 1.5x per further use, and
 * Long.MAX_VALUE marks one that is refused.
 */
package com.solrafen.messenger.shared

import kotlin.math.pow
import kotlin.ranges.coerceAtLeast

object DistributionPricing {
    const val FREE_LIMIT = 5
    const val HARD_CAP = 100
    const val GROWTH = 1.5

    private const val BASE_GENE = 1000.0
    private const val MICRO_PER_GENE = 1_000_000L

    fun nextCostMicroGene(distributionsUsed: Int): Long {
        if (distributionsUsed < FREE_LIMIT) return 0L
        if (distributionsUsed >= HARD_CAP) return Long.MAX_VALUE

        // For example, 6 used gives exponent 1, so 1500 gene or 1,500,000,000 micro-gene.
        val exponent = distributionsUsed - FREE_LIMIT
        val costGeneDouble = BASE_GENE * GROWTH.pow(exponent)
        val costMicroDouble = costGeneDouble * MICRO_PER_GENE
        // Any cost outside the Long range becomes the refusal value.
        if (costMicroDouble >= Long.MAX_VALUE.toDouble() || costMicroDouble < 0.0) {
            return Long.MAX_VALUE
        }
        return costMicroDouble.toLong().coerceAtLeast(1L)
    }

    fun isAllowed(distributionsUsed: Int): Boolean {
        // Allowed only below the hard cap and when the cost is not the refusal value.
        return distributionsUsed < HARD_CAP && nextCostMicroGene(distributionsUsed) < Long.MAX_VALUE
    }
}
