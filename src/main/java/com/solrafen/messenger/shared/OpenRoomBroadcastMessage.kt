/*
 * Serializable record of one broadcast message: a numeric id, a text payload and a timestamp.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class OpenRoomBroadcastMessage(
    val id: Long,
    val payload: String,
    val timestampMs: Long
)
