/*
 * Serializable record pairing an integer key id with public-key and signature strings.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
public data class KyberPreKeyDto(val keyId: Int, val keyPub: String, val signature: String)
