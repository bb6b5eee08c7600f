package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * An open room entry; description and creator account id are optional.
 */
@Serializable
data class OpenRoom(
    val id: String,
    val name: String,
    val createdAtMs: Long,
    val memberCount: Int,
    val description: String? = null,
    val creatorAccountId: String? = null,
)
