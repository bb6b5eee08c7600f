/*
 * Holds a batch of broadcast messages as one kotlinx-serializable object.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class OpenRoomBroadcastList(
    val messages: List<OpenRoomBroadcastMessage>
)
