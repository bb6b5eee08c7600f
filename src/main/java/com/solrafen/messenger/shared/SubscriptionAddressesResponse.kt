/*
 * Serializable set of BTC, ETH and Tron addresses, any of which may be null.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionAddressesResponse(
    val btcAddress: String?,
    val ethAddress: String?,
    val tronAddress: String?,
)
