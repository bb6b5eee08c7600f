package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * Request to create an open room.
 */
@Serializable
data class CreateOpenRoomRequest(
    val name: String,
    /** Optional room description; null when not given. */
    val description: String? = null,
    /** Optional creator account id; null when not given. */
    val creatorAccountId: String? = null,
)
