package com.solrafen.messenger.ui.screens

import androidx.compose.runtime.Composable
import com.solrafen.messenger.core.storage.entities.MessageEntity

/**
 * Holds every argument of one message item so the whole item can be run again with the same
 * values.
 */
class MessageItemCall(
    private val entity: MessageEntity,
    private val isOutgoing: Boolean,
    private val showSender: Boolean,
    private val showTime: Boolean,
    private val showReadReceipt: Boolean,
    private val senderName: String?,
    private val isSelected: Boolean,
    private val timeText: String,
    private val onClick: () -> Unit,
    private val onLongClick: () -> Unit,
    private val onReply: () -> Unit,
    private val onForward: () -> Unit,
    private val onCopy: () -> Unit,
    private val onDelete: () -> Unit,
    private val onReact: (String) -> Unit,
    private val onEdit: () -> Unit,
    private val onPin: (Boolean) -> Unit,
    private val onDismiss: () -> Unit,
    private val index: Int,
    private val total: Int,
    private val offset: Int
) {
    /**
     * The order must match MessageItem's parameters; many callbacks share the type () ->
     * Unit, so a swap would still compile.
     */
    @Composable
    operator fun invoke() = MessageItem(entity, isOutgoing, showSender, showTime, showReadReceipt, senderName, isSelected, timeText, onClick, onLongClick, onReply, onForward, onCopy, onDelete, onReact, onEdit, onPin, onDismiss, index, total, offset)
}
