/*
 * Renders one row of the chat message list as a MessageRow. It picks the message by index from
 * items, finds the previous message through the messages state, and uses that neighbour to decide
 * whether the row starts a new group. It passes every user action to ChatRoomViewModel as a lambda
 * that captures this message or its id.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.solrafen.messenger.core.storage.entities.MessageEntity

/**
 * Renders one lazy-list row: the message at the index, as a MessageRow.
 */
internal class ChatRoomItemContent(
    private val items: List<MessageEntity>,
    private val isOpenRoom: Boolean,
    private val isSecret: Boolean,
    private val ownerAccountId: String,
    private val conversationId: String,
    private val viewModel: ChatRoomViewModel,
    private val messages: State<List<MessageEntity>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx indexes items, but the neighbour comes from messages.value, so the message's
        // position is looked up again there.
        val msg = items[idx]
        val mIdx = messages.value.indexOf(msg)
        // For the first message, mIdx is 0, so getOrNull(-1) returns null. If msg is missing from
        // messages, indexOf gives -1 and getOrNull(-2) also returns null. In both cases the row
        // starts a new group.
        val prev = messages.value.getOrNull(mIdx - 1)
        // Consecutive messages from the same sender within a minute are grouped under one header.
        val grouped = prev != null && prev.isOutgoing == msg.isOutgoing && prev.senderAccountId == msg.senderAccountId && msg.timestampMs - prev.timestampMs < 60000L
        // Example: prev at 1000 ms and msg at 60500 ms differ by 59500, under 60000, so the row is
        // grouped and shows no timestamp. A gap of exactly 60000 ms starts a new header.
        val showHeader = !grouped
        // The sender header appears only in open rooms, only for incoming messages, and only at
        // the start of a group.
        val showSender = if (isOpenRoom && !msg.isOutgoing) !grouped else false
        MessageRow(
            message = msg,
            showTimestamp = showHeader,
            isMine = msg.isOutgoing,
            isOpenRoom = isOpenRoom,
            isSecretRoom = isSecret,
            viewerAccountId = ownerAccountId,
            showSenderHeader = showSender,
            roomIdForMedia = conversationId,
            onOpenMedia = MessageOpenAction(viewModel, msg),
            onDelete = DeleteMessageAction(viewModel, msg),
            onDeleteForEveryone = { viewModel.deleteForEveryone(msg.id) },
            onEdit = { body -> viewModel.editMessage(msg.id, body) },
            onPin = { viewModel.pinMessage(msg) },
            onReply = { viewModel.setReplyTo(msg) },
            onForward = { viewModel.pendingForwardBody.value = msg.body },
            onToggleStar = { viewModel.toggleStar(msg.id) },
            onReact = { emoji -> viewModel.react(msg.id, emoji) },
            onAcceptFile = { viewModel.acceptFileOffer(msg.id) },
            onVote = { option -> viewModel.votePoll(msg.id, option) },
            onTranslate = { viewModel.translateMessage(msg.id, msg.body) },
        )
    }
}
