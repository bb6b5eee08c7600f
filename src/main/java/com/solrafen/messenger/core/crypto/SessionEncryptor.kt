/*
 * Sets up, encrypts and decrypts libsignal sessions, keeping all state in the one
 * SignalProtocolStore it is given. A fresh SessionCipher or SessionBuilder is made per call, so
 * the store is the only shared state. encrypt needs an existing session for the remote, which
 * ensureSession creates from a bundle. The caller picks decryptPreKey or decryptSignal by the
 * incoming message type.
 */
package com.solrafen.messenger.core.crypto

import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.UntrustedIdentityException
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.SignalProtocolStore

/**
 * Thin wrapper around libsignal's [SessionCipher] / [SessionBuilder]
 * over the given [SignalProtocolStore].
 */
class SessionEncryptor(private val store: SignalProtocolStore) {

    /**
     * process checks the bundle's signed prekey and the remote identity, then saves the new
     * session in the store.
     */
    @Throws(InvalidKeyException::class, UntrustedIdentityException::class)
    fun ensureSession(remote: SignalProtocolAddress, bundle: PreKeyBundle) {
        // Stores a new session for remote built from the bundle.
        SessionBuilder(store, remote).process(bundle)
    }

    @Throws(NoSessionException::class, UntrustedIdentityException::class)
    fun encrypt(remote: SignalProtocolAddress, plaintext: ByteArray): CiphertextMessage {
        // Until the remote replies, libsignal returns PreKeySignalMessage-type output; after that
        // it returns SignalMessage. The caller reads getType to tell them apart.
        val cipher = SessionCipher(store, remote)
        return cipher.encrypt(plaintext)
    }

    /** Decrypts a PreKeySignalMessage. */
    fun decryptPreKey(remote: SignalProtocolAddress, ciphertext: ByteArray): ByteArray {
        // Decrypting a prekey message can create the receiving session and use a one-time prekey
        // from the store.
        val msg = PreKeySignalMessage(ciphertext)
        val cipher = SessionCipher(store, remote)
        return cipher.decrypt(msg)
    }

    /**
     * Needs a session that already exists for remote in the store.
     */
    fun decryptSignal(remote: SignalProtocolAddress, ciphertext: ByteArray): ByteArray {
        val msg = SignalMessage(ciphertext)
        val cipher = SessionCipher(store, remote)
        return cipher.decrypt(msg)
    }
}
