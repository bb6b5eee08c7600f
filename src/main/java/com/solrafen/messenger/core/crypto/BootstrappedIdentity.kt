/*
 * Holds a libsignal identity key pair with its registration id, account, routing token and
 * server-registration flag.
 */
package com.solrafen.messenger.core.crypto

import org.signal.libsignal.protocol.IdentityKeyPair

data class BootstrappedIdentity(
    val identityKeyPair: IdentityKeyPair,
    val registrationId: Int,
    val accountId: String,
    val routingToken: String,
    val registeredOnServer: Boolean,
)
