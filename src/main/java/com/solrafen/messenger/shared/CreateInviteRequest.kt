/*
 * Serializable invite request; the acknowledged cost defaults to zero if omitted.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class CreateInviteRequest(
    val inviterAccountId: String,
    val acknowledgedCostMicroGene: Long = 0
)
