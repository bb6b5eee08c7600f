/*
 * Renders one chat message and everything attached to it. MessageRow owns the per-message UI state
 * (selection, the inline action row and the edit dialog). It packs the bubble's arguments into a
 * MessageItemCall and runs that at once, then adds poll buttons, a file-offer accept button and
 * any translation underneath. MessageItem draws the bubble and the long-press menu dialog, and
 * MessageBody picks the text or image for each message type. Every change to the message leaves
 * through the callbacks.
 */
package com.solrafen.messenger.ui.screens

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrafen.messenger.core.storage.entities.MessageEntity
import com.solrafen.messenger.core.storage.entities.MessageType
import com.solrafen.messenger.ui.common.AnonNickname
import com.solrafen.messenger.ui.common.GeneFormat
import com.solrafen.messenger.ui.common.TimeFormat
import com.solrafen.messenger.ui.theme.LocalGbTheme
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * These are the quick reactions at the top of the long-press menu, offered in this order; the
 * chosen string is passed to onReact unchanged.
 */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢")

/** Opening a message: a location opens in the map app. */
internal class MessageOpenAction(
    private val viewModel: ChatRoomViewModel,
    private val msg: MessageEntity,
) : () -> Unit {
    override fun invoke() {
        // Any message that is not a location, or that lacks latitude or longitude, returns without
        // effect.
        if (msg.type != MessageType.LOCATION || msg.locationLat == null || msg.locationLng == null) return
        // The geo: URI is built straight from the stored coordinates, for example geo:12.5,45.25.
        // The NEW_TASK flag lets startActivity work from a context that is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:${msg.locationLat},${msg.locationLng}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // runCatching drops any failure, such as no installed app handling geo: URIs, so the tap
        // does not throw.
        runCatching { viewModel.app.startActivity(intent) }
    }
}

/**
 * One message of the chat room: the bubble with its long-press menu, then what its type offers
 * (poll options, accepting a file offer), and, from a long press until one of them is used, star,
 * translate and delete for everyone (they stay once the menu is closed).
 */
@Composable
fun MessageRow(
    message: MessageEntity,
    showTimestamp: Boolean,
    isMine: Boolean,
    isOpenRoom: Boolean,
    isSecretRoom: Boolean,
    viewerAccountId: String,
    showSenderHeader: Boolean,
    roomIdForMedia: String,
    onOpenMedia: () -> Unit,
    onDelete: () -> Unit,
    onDeleteForEveryone: () -> Unit,
    onEdit: (String) -> Unit,
    onPin: () -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onToggleStar: () -> Unit,
    onReact: (String) -> Unit,
    onAcceptFile: () -> Unit,
    onVote: (Int) -> Unit,
    onTranslate: () -> Unit,
) {
    // All three flags are keyed on message.id. If this slot is reused for another message, they
    // start false again instead of carrying over.
    var selected by remember(message.id) { mutableStateOf(false) }
    var actionsShown by remember(message.id) { mutableStateOf(false) }
    var editing by remember(message.id) { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Open rooms show a per-room, per-hour nickname instead of the account.
    val senderName = if (isOpenRoom) AnonNickname.generate(message.senderAccountId, roomIdForMedia) else null
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
        // A long press sets both selected, which opens MessageItem's menu dialog, and
        // actionsShown, which shows the inline star, translate and delete row. Closing the menu
        // clears only selected, so the row stays. The read mark needs an own message, readByPeer
        // and a room that is not secret. onPin forwards only a true request. index, total and
        // offset are always 0, 1 and 0 here.
        MessageItemCall(
            entity = message, isOutgoing = isMine, showSender = showSenderHeader, showTime = showTimestamp,
            showReadReceipt = isMine && message.readByPeer && !isSecretRoom, senderName = senderName,
            isSelected = selected, timeText = TimeFormat.timeOnly(message.timestampMs),
            onClick = onOpenMedia, onLongClick = { selected = true; actionsShown = true },
            onReply = onReply, onForward = onForward,
            onCopy = { clipboard.setText(AnnotatedString(message.body)) },
            onDelete = onDelete, onReact = onReact, onEdit = { editing = true },
            onPin = { pin -> if (pin) onPin() }, onDismiss = { selected = false },
            index = 0, total = 1, offset = 0,
        )()
        if (message.type == MessageType.POLL) {
            // Options are a JSON array of strings, and votes are a JSON object mapping account id
            // to the chosen option index. Missing or malformed JSON becomes empty, so the poll
            // shows no buttons or zero counts instead of failing.
            val options = message.pollOptionsJson?.let { runCatching { Json.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull() }.orEmpty()
            val votes = message.pollVotesJson?.let { runCatching { Json.decodeFromString<Map<String, Int>>(it) }.getOrNull() }.orEmpty()
            // Each button shows the option, a check if the viewer chose it, and its tally.
            // Example: votes {a:0, b:1, c:0} with viewer a show option 0 as ✓ … · 2 and option 1
            // as … · 1.
            options.forEachIndexed { i, option ->
                val mine = votes[viewerAccountId] == i
                OutlinedButton(onClick = { onVote(i) }, modifier = Modifier.padding(horizontal = 12.dp)) {
                    Text("${if (mine) "✓ " else ""}$option · ${votes.values.count { it == i }}")
                }
            }
        }
        // Accept is offered only on the receiving side, and only while the status string is
        // exactly OFFERED; a missing cost is shown as 0.
        if (message.type == MessageType.FILE_OFFER && !isMine && message.fileTransferStatus == "OFFERED") {
            TextButton(onClick = onAcceptFile) {
                Text("수락 (${GeneFormat.formatMicroGene(message.fileCostMicroGene ?: 0L)} μG)")
            }
        }
        // Once the message carries a translation, it is always shown under the bubble in small
        // type.
        message.translatedBody?.let {
            Text("🌐 $it", fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp))
        }
        // Each action runs its callback first and then hides the row. Delete for everyone is
        // offered only on own messages.
        if (actionsShown) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { onToggleStar(); actionsShown = false }) { Text(if (message.starred) "★ 해제" else "☆ 즐겨찾기") }
                TextButton(onClick = { onTranslate(); actionsShown = false }) { Text("번역") }
                if (isMine) TextButton(onClick = { onDeleteForEveryone(); actionsShown = false }) { Text("모두에게 삭제") }
            }
        }
    }
    if (editing) {
        // The draft is remembered inside this branch, so each time the dialog opens it starts
        // again from the current body.
        var text by remember(message.id) { mutableStateOf(message.body) }
        // Save sends the draft to onEdit and also clears the selection. Cancel clears only
        // editing, so the long-press menu, still selected, shows again.
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text("메시지 수정") },
            text = { OutlinedTextField(value = text, onValueChange = { text = it }) },
            confirmButton = { TextButton(onClick = { onEdit(text); editing = false; selected = false }) { Text("저장") } },
            dismissButton = { TextButton(onClick = { editing = false }) { Text("취소") } },
        )
    }
}

/**
 * The bubble of one message: sender and time headers, the body as its type shows it, reactions and
 * the read mark; a long press selects it and opens its menu (reply, forward, copy, delete, react,
 * edit for own text, pin).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageItem(
    entity: MessageEntity,
    isOutgoing: Boolean,
    showSender: Boolean,
    showTime: Boolean,
    showReadReceipt: Boolean,
    senderName: String?,
    isSelected: Boolean,
    timeText: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onReact: (String) -> Unit,
    onEdit: () -> Unit,
    onPin: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    index: Int,
    total: Int,
    offset: Int,
) {
    val colors = LocalGbTheme.current.colors
    Column(
        Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalAlignment = if (isOutgoing) Alignment.End else Alignment.Start,
    ) {
        // The sender line needs both the header flag and a name; MessageRow supplies a name only
        // for open rooms.
        if (showSender && senderName != null) Text(senderName, fontSize = 11.sp, color = colors.cyan)
        if (showTime) Text(timeText, fontSize = 10.sp, color = colors.fgDim)
        Column(
            Modifier
                .sizeIn(maxWidth = 280.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (isOutgoing) colors.primary.copy(alpha = 0.2f) else colors.bg1)
                .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            entity.replyToPreview?.let { Text("↪ $it", fontSize = 11.sp, color = colors.fgDim) }
            MessageBody(entity)
            // JSON strings of two characters or fewer, such as an empty array, are skipped before
            // matching.
            entity.reactionsJson?.takeIf { it.length > 2 }?.let { json ->
                val emojis = Regex("\"emoji\":\"([^\"]+)\"").findAll(json).map { it.groupValues[1] }.toList()
                if (emojis.isNotEmpty()) Text(emojis.groupingBy { it }.eachCount().entries.joinToString(" ") { "${it.key}${it.value}" }, fontSize = 12.sp)
            }
        }
        if (showReadReceipt) Text("읽음", fontSize = 10.sp, color = colors.fgDim)
    }
    // The menu stays open while isSelected is true. Every entry except edit and close runs its
    // action and then onDismiss. Edit is listed only for own TEXT messages and leaves the menu
    // open beneath the edit dialog.
    if (isSelected) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("메시지") },
            text = {
                Column {
                    Row { REACTIONS.forEach { e -> TextButton(onClick = { onReact(e); onDismiss() }) { Text(e) } } }
                    TextButton(onClick = { onReply(); onDismiss() }) { Text("답장") }
                    TextButton(onClick = { onForward(); onDismiss() }) { Text("전달") }
                    TextButton(onClick = { onCopy(); onDismiss() }) { Text("복사") }
                    if (isOutgoing && entity.type == MessageType.TEXT) TextButton(onClick = onEdit) { Text("수정") }
                    // Pinning always passes true; the menu has no unpin entry.
                    TextButton(onClick = { onPin(true); onDismiss() }) { Text("공지 등록") }
                    TextButton(onClick = { onDelete(); onDismiss() }) { Text("삭제") }
                }
            },
            confirmButton = { TextButton(onClick = onDismiss) { Text("닫기") } },
        )
    }
}

@Composable
private fun MessageBody(m: MessageEntity) {
    when (m.type) {
        MessageType.IMAGE, MessageType.STICKER -> {
            // The bitmap is decoded once per message id. Base64 or image bytes that cannot be
            // decoded give null, and the text placeholder is shown instead.
            val bitmap = remember(m.id) {
                m.attachmentBase64?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }
                    ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }
            if (bitmap != null) Image(bitmap.asImageBitmap(), contentDescription = if (m.type == MessageType.IMAGE) "사진" else "스티커", modifier = Modifier.sizeIn(maxWidth = 200.dp, maxHeight = 200.dp))
            else Text(if (m.type == MessageType.IMAGE) "📷 사진" else "스티커")
            // A caption, if there is one, goes under the image or the placeholder.
            if (m.body.isNotBlank()) Text(m.body)
        }
        // The duration is shown in whole seconds, truncated: 65,400 ms shows as 65. A missing
        // duration shows 0.
        MessageType.AUDIO -> Text("🎤 음성 메시지 ${(m.attachmentDurationMs ?: 0) / 1000}초")
        MessageType.LOCATION -> Text("📍 ${m.locationLat}, ${m.locationLng}${if (m.body.isNotBlank()) " · ${m.body}" else ""}")
        MessageType.FILE -> Text("📎 ${m.fileName ?: "파일"} (${m.fileSize ?: 0} B)")
        MessageType.FILE_OFFER -> Text("📂 ${m.fileName ?: "파일"} · ${m.fileTransferStatus ?: ""}")
        MessageType.FILE_ACCEPT -> Text("✅ 파일 전송 수락")
        MessageType.PAYMENT -> Text("💰 ${GeneFormat.formatMicroGene(m.paymentAmountMicroGene ?: 0L)} μG${if (m.body.isNotBlank()) " · ${m.body}" else ""}")
        // The body is used when the poll has no question.
        MessageType.POLL -> Text("📊 ${m.pollQuestion ?: m.body}")
        else -> Text(m.body, style = MaterialTheme.typography.bodyMedium)
    }
}
