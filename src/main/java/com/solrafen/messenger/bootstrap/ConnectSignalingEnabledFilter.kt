/*
 * Turns the signaling-enabled flag into its inverse as a suspendable callable object.
 */
package com.solrafen.messenger.bootstrap

/**
 * Returns the negation of the incoming flag.
 */
internal class ConnectSignalingEnabledFilter {
    suspend operator fun invoke(signalingEnabled: Boolean): Boolean = !signalingEnabled
}
