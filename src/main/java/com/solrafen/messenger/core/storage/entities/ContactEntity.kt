package com.solrafen.messenger.core.storage.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per phone contact.
 *
 * Matched rows fill in [accountId] and [routingToken].
 *
 * Primary key is the E.164 phone — each address is one row.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val phoneE164: String,
    val displayName: String,
    val accountId: String?,
    val routingToken: String?,
    val hasApp: Boolean,
    val lastSyncedAtMs: Long,
    val starred: Boolean = false,
    val blocked: Boolean = false,
    /**
     * Trust classification; 0 by default.
     */
    val trustLevel: Int = 0,
)
