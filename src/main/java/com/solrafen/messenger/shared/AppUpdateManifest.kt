/*
 * Serializable description of one app build: flavor, version, SHA-256 hash, size in bytes,
 * download path and creation time in milliseconds.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateManifest(
    val flavor: String,
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
    val sizeBytes: Long,
    val releaseNotes: String? = null,
    val downloadPath: String,
    val createdAtMs: Long,
)
