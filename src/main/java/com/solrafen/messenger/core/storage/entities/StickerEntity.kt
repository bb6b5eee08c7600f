package com.solrafen.messenger.core.storage.entities

/**
 * createdAtMs defaults to wall-clock time whenever an instance is constructed without one.
 */
data class StickerEntity(
    val id: String,
    val code: String,
    val imageBase64: String,
    val name: String,
    val category: String = "custom",
    val createdAtMs: Long = System.currentTimeMillis()
)
