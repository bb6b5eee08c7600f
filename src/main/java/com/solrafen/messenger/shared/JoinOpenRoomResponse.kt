/*
 * Serializable result with a success flag, member strings, and an optional message that is null
 * unless set.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
public data class JoinOpenRoomResponse(
    val success: Boolean,
    val members: List<String>,
    val message: String? = null,
)
