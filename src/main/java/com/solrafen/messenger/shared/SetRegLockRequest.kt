/*
 * Serializable request body carrying a PIN hash, which may be null.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class SetRegLockRequest(val pinHash: String?)
