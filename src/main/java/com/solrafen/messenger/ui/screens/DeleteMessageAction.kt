/*
 * Wraps deleting one message as a no-argument function that hands the message's id to the view
 * model.
 */
package com.solrafen.messenger.ui.screens

import com.solrafen.messenger.core.storage.entities.MessageEntity

// 메시지 삭제 콜백.
internal class DeleteMessageAction(
    private val viewModel: ChatRoomViewModel,
    private val msg: MessageEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteMessage(msg.id)
    }
}
