package com.solrafen.messenger.companion

/** A paired PC: where its bridge listens, the shared secret for BridgeCrypto, and its companion token. */
class BridgePairing(
    val ip: String,
    val port: Int,
    val secret: ByteArray,
    val companionToken: String,
)
