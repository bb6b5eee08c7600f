/*
 * Generates fresh libsignal identity keys and registration ids on each call and keeps no state
 * between calls.
 */
package com.solrafen.messenger.core.crypto

import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.util.KeyHelper

class IdentityKeyManager {
    fun generateIdentityKeyPair(): IdentityKeyPair = IdentityKeyPair.generate()

    /**
     * Passing false selects the library's non-extended registration id range.
     */
    fun generateRegistrationId(): Int = KeyHelper.generateRegistrationId(false)
}
