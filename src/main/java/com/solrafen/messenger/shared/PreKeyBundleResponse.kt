/*
 * Holds one device's public prekey material as a serializable record, with a nullable one-time
 * prekey and a Kyber prekey that defaults to null.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * Because kyberPreKey has a default value, kotlinx.serialization can decode input that omits it,
 * leaving the field null.
 */
@Serializable
data class PreKeyBundleResponse(
    val accountId: String,
    val registrationId: Int,
    val deviceId: Int,
    val identityKeyPub: String,
    val signedPreKeyId: Int,
    val signedPreKeyPub: String,
    val signedPreKeySignature: String,
    val oneTimePreKey: OneTimePreKeyDto?,
    val kyberPreKey: KyberPreKeyDto? = null,
    val routingToken: String
)
