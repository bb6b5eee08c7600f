/*
 * Serializable challenge with one error string, defaulting to "reg_lock_required" when omitted
 * from decoded input.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class RegLockChallenge(val error: String = "reg_lock_required")
