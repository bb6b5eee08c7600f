/*
 * Wraps one incoming DM and hands it to the facade's DM processing when run.
 */
package com.solrafen.messenger.bootstrap

import com.solrafen.messenger.shared.SignalingMessage

internal class ConnectSignalingDmJob(
    private val facade: MessagingFacade,
    private val message: SignalingMessage.Dm,
) {
    suspend fun run() {
        facade.processDm(message)
    }
}
