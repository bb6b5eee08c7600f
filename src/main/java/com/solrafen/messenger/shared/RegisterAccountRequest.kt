package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * Request to register a new account.
 */
@Serializable
data class RegisterAccountRequest(
    val accountId: String,
    val identityKeyPub: String,
    val routingToken: String,
    val isMaster: Boolean = false,
    val inviteSentence: String? = null,
    val regLockPinHash: String? = null,
)
