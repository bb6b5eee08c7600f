/*
 * Hashes a label-prefixed E.164 number with SHA-256, giving its lowercase hex digest and a 16-bit
 * prefix.
 */
package com.solrafen.messenger.core.discovery

import java.security.MessageDigest

object DiscoveryHasher {
    fun hash(e164: String): Pair<String, Int> {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest("messenger:$e164".toByteArray(Charsets.UTF_8))
        val hex = bytes.joinToString("") { "%02x".format(it) }
        // Big-endian and masked to unsigned, so leading bytes 0xAB 0xCD give 43981, within
        // 0..65535.
        val prefix = ((bytes[0].toInt() and 0xFF) shl 8) or (bytes[1].toInt() and 0xFF)
        return hex to prefix
    }
}
