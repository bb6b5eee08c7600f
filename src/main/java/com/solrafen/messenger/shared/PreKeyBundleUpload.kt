/*
 * Bundles an account's public prekey material into one kotlinx-serializable record for upload.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * kyberPreKeys defaults to empty, so payloads that leave that field out still deserialize.
 */
@Serializable
data class PreKeyBundleUpload(
    val accountId: String,
    val registrationId: Int,
    val identityKeyPub: String,
    val signedPreKeyId: Int,
    val signedPreKeyPub: String,
    val signedPreKeySignature: String,
    val oneTimePreKeys: List<OneTimePreKeyDto>,
    val kyberPreKeys: List<KyberPreKeyDto> = emptyList()
)
