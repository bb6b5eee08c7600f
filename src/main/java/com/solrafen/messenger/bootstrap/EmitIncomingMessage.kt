package com.solrafen.messenger.bootstrap

import com.solrafen.messenger.shared.MessagePayload

/**
 * Emits an inbound message to the new-message listeners as the target conversation id, the
 * peer's account id and the parsed body.
 */
internal suspend fun MessagingFacade.emitIncomingMessage(
    targetConvId: String,
    peerAccountId: String,
    payload: MessagePayload,
) {
    // Only payload.body is emitted; the payload's type is dropped.
    _newIncomingMessages.emit(Triple(targetConvId, peerAccountId, payload.body))
}
