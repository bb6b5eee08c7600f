package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * Response to a registration request.
 */
@Serializable
data class RegisterAccountResponse(
    val accountId: String,
    val serverIssuedSenderCertificate: String,
    val masterTotpSecretB64: String? = null,
    val sealedSenderCertB64: String? = null
)
