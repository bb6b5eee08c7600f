/*
 * Room row for one sticker, with its image held as Base64 text.
 */
package com.solrafen.messenger.core.storage.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Category defaults to "custom" and createdAtMs to the time the object is built.
 */
@Entity(tableName = "stickers")
data class StickerEntity(
    @PrimaryKey val id: String,
    val code: String,
    val imageBase64: String,
    val name: String,
    val category: String = "custom",
    val createdAtMs: Long = System.currentTimeMillis()
)
