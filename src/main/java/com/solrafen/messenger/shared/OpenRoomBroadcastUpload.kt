/*
 * Serializable form with the same payload and timestamp fields as OpenRoomBroadcastMessage, but
 * without its id.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class OpenRoomBroadcastUpload(
    val payload: String,
    val timestampMs: Long
)
