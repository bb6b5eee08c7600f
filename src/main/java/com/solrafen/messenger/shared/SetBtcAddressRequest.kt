/*
 * Serializable request body pairing an account ID with a Bitcoin address.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class SetBtcAddressRequest(val accountId: String, val btcAddress: String)
