/*
 * Generates prekey material: a numbered batch of one-time prekeys, and a signed prekey whose
 * public key is signed with the identity private key.
 */
package com.solrafen.messenger.core.crypto

import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

object PreKeyManager {

    /**
     * Ids run from start to start+count-1. For example, start 5 with count 3 gives 5, 6 and 7, and
     * a count of 0 gives an empty list.
     */
    fun generateOneTimePreKeys(start: Int, count: Int): List<PreKeyRecord> =
        (0 until count).map { i ->
            PreKeyRecord(start + i, ECKeyPair.generate())
        }

    fun generateSignedPreKey(identity: IdentityKeyPair, signedPreKeyId: Int): SignedPreKeyRecord {
        val keyPair = ECKeyPair.generate()
        val signature = identity.privateKey.calculateSignature(keyPair.publicKey.serialize())
        return SignedPreKeyRecord(
            signedPreKeyId,
            System.currentTimeMillis(),
            keyPair,
            signature
        )
    }
}
