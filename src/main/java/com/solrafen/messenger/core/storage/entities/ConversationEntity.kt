package com.solrafen.messenger.core.storage.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per chat. A 1:1 chat's id is the peer's account id and its [memberAccountIdsCsv] is
 * null; a group keeps its members as comma-separated account ids.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val peerAccountId: String,
    @ColumnInfo(name = "displayName") val peerDisplayName: String,
    val routingToken: String? = null,
    val peerPublicKeyHex: String,
    val createdAtMs: Long,
    val unread: Int = 0,
    val lastMessageAtMs: Long,
    val isGroup: Boolean = false,
    @ColumnInfo(name = "groupMembers") val memberAccountIdsCsv: String? = null,
    val muted: Boolean = false,
    val isPublicOpenRoom: Boolean = false,
    val ownerAccountId: String? = null,
    @ColumnInfo(name = "lastPreview") val lastMessagePreview: String = "",
    @ColumnInfo(name = "password") val passwordHash: String? = null,
    val disappearTimerSec: Int? = null,
    val isSecret: Boolean = false,
    val secretId: String? = null,
    val isChannel: Boolean = false,
    val pinned: Boolean = false,
    val pinnedMessageId: String? = null,
    val pinnedMessagePreview: String? = null,
    val peerStatusEmoji: String? = null,
)
