/*
 * Serializable lookup result holding an account id, a routing token and an integer that defaults
 * to zero.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class AccountLookupResponse(
    val accountId: String,
    val routingToken: String,
    val chonsu: Int = 0,
)
