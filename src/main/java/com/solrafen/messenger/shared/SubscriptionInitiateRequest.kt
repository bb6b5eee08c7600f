/*
 * Serializable request that carries only the account id, as a non-null string.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionInitiateRequest(
    val accountId: String,
)
