/*
 * Serializable wrapper holding the relay envelopes returned by one pull.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class RelayPullResponse(val envelopes: List<RelayEnvelope>)
