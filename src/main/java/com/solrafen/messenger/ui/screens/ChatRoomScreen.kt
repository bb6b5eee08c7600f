/*
 * Renders one chat room in Compose. It collects the room's state flows from ChatRoomViewModel,
 * lays out a top bar, a message list and an input bar, and passes every user action back to the
 * view model. Local UI flags such as the attach menu, the emoticon panel, the open field dialog
 * and the draft text live in remember state. Flags that helper classes also toggle are passed to
 * them as MutableState objects. Pickers and permission requests are registered as activity-result
 * launchers, and they call the view model only when a URI or a grant comes back.
 */
package com.solrafen.messenger.ui.screens

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.solrafen.messenger.core.storage.entities.ConversationEntity

/**
 * A fixed row of emoji shown in the emoticon panel; each one is sent unchanged through
 * sendEmoticon.
 */
private val EMOTICONS = listOf("😀", "😂", "😍", "👍", "🙏", "🎉", "😢", "😡")

/** One conversation: its messages, the input bar and every action the room's view model offers. */
@Composable
fun ChatRoomScreen(
    conversationId: String,
    onBack: () -> Unit,
    onMemberTap: (String, String) -> Unit,
    viewModel: ChatRoomViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    // Some flows are kept as State objects rather than delegated values so they can be handed to
    // helper classes, which read .value during their own composition.
    val messagesState = viewModel.messages.collectAsState()
    val conversation = viewModel.conversation.collectAsState()
    val ownAccountId by viewModel.ownAccountId.collectAsState()
    val peerTrustLevel = viewModel.peerTrustLevel.collectAsState()
    val peerTyping = viewModel.peerTyping.collectAsState()
    val replyTarget by viewModel.replyTarget.collectAsState()
    val isRecording = viewModel.isRecording.collectAsState()
    val toast by viewModel.toastMessage.collectAsState()
    val forwardBody by viewModel.pendingForwardBody.collectAsState()
    // These two are MutableState because helper composables receive them and set them back to
    // false.
    val securityDialog = remember { mutableStateOf(false) }
    val timerDialog = remember { mutableStateOf(false) }
    var attachMenu by remember { mutableStateOf(false) }
    var emoticonPanel by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf<String?>(null) }
    var input by remember { mutableStateOf("") }

    // Keyed on the toast text: shows it, then asks the view model to clear it. The effect reruns
    // only when the value changes, so the same text shows again only after it has passed through a
    // different value.
    LaunchedEffect(toast) {
        toast?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); viewModel.consumeToast() }
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(viewModel::sendImage) }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(viewModel::sendFile) }
    // Set by the offer dialog just before pickOffer is launched, so the picker callback reads the
    // cost the user typed.
    var offerCost by remember { mutableStateOf(0L) }
    val pickOffer = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { viewModel.offerFile(it, offerCost) } }
    // Recording starts only after a RECORD_AUDIO grant; a denial does nothing.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startRecording()
    }
    // The current location is shared only after ACCESS_COARSE_LOCATION is granted.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.shareCurrentLocation()
    }

    val conv = conversation.value
    val isSecret = conv?.isSecret == true
    val isOpenRoom = conv?.isPublicOpenRoom == true
    // Until the conversation row loads, the title shows the first 8 characters of the id.
    val displayName = conv?.peerDisplayName ?: conversationId.take(8)
    // The app bar content is built and invoked at once. It reads the State objects passed in, so
    // the bar recomposes when they change.
    Scaffold(
        topBar = {
            ChatRoomAppBarContent(
                isSecret, conversationId, displayName, conversation, isOpenRoom, peerTrustLevel, peerTyping,
                onBack, onMemberTap, viewModel, securityDialog, timerDialog,
            )()
        },
        bottomBar = {
            Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
                // A reply strip appears only while a reply target is set; cancelling clears the
                // target through setReplyTo(null).
                replyTarget?.let { target ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("↪ ${target.preview}", modifier = Modifier.weight(1f), fontSize = 12.sp)
                        TextButton(onClick = { viewModel.setReplyTo(null) }) { Text("답장 취소") }
                    }
                }
                // After any send, the panel closes itself through its onSent callback.
                if (emoticonPanel) EmoticonPanel(viewModel) { emoticonPanel = false }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { attachMenu = true }) { Icon(Icons.Filled.Add, "첨부") }
                    TextButton(onClick = { emoticonPanel = !emoticonPanel }) { Text("😀") }
                    // Typing signals follow the field: once it is blank, for example after
                    // deleting everything, the view model is told typing stopped; any other text
                    // reports typing.
                    OutlinedTextField(
                        value = input,
                        onValueChange = {
                            input = it
                            if (it.isBlank()) viewModel.onUserStoppedTyping() else viewModel.onUserTyping()
                        },
                        placeholder = { Text("메시지") },
                        modifier = Modifier.weight(1f),
                    )
                    // One button does both jobs. While recording it stops and sends; otherwise it
                    // requests the mic permission, and the grant callback starts recording.
                    IconButton(onClick = {
                        if (isRecording.value) viewModel.stopAndSendRecording()
                        else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }) { MicToggleIcon(isRecording)() }
                    // Cancel is shown only while recording.
                    if (isRecording.value) TextButton(onClick = viewModel::cancelRecording) { Text("취소") }
                    // There is no blank check here; sendText gets whatever the field holds.
                    // Afterwards typing is marked stopped and the draft is cleared.
                    IconButton(onClick = {
                        viewModel.sendText(input)
                        viewModel.onUserStoppedTyping()
                        input = ""
                    }) { Icon(Icons.Filled.Send, "전송") }
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The pin banner appears only when the conversation has a pinned preview.
            conv?.pinnedMessagePreview?.let { pinned ->
                Row(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("📌 $pinned", modifier = Modifier.weight(1f))
                    TextButton(onClick = viewModel::unpinMessage) { Text("해제") }
                }
            }
            val items = messagesState.value
            val listState = rememberLazyListState()
            // Whenever the message count changes, the list jumps to the last item; with 20
            // messages it scrolls to index 19. An empty list is skipped because index -1 is
            // invalid.
            LaunchedEffect(items.size) { if (items.isNotEmpty()) listState.scrollToItem(items.size - 1) }
            // Builds the per-row renderer once per composition. A missing own id is passed as an
            // empty string.
            val itemContent = ChatRoomItemContent(items, isOpenRoom, isSecret, ownAccountId ?: "", conversationId, viewModel, messagesState)
            LazyColumn(Modifier.weight(1f), state = listState) {
                // Rows are keyed by message id so they keep their state when the list shifts. Keys
                // must be unique, because LazyColumn throws on a duplicate.
                items(items.size, key = { items[it].id }) { idx -> itemContent(this, idx) }
            }
        }
    }

    // Each choice closes the menu first, then opens a picker, a permission request or one of the
    // field dialogs by setting dialog.
    if (attachMenu) {
        AlertDialog(
            onDismissRequest = { attachMenu = false },
            title = { Text("첨부") },
            text = {
                Column {
                    TextButton(onClick = { attachMenu = false; pickImage.launch("image/*") }) { Text("사진") }
                    TextButton(onClick = { attachMenu = false; pickFile.launch("*/*") }) { Text("파일 (최대 5MB)") }
                    TextButton(onClick = { attachMenu = false; dialog = "offer" }) { Text("파일 전송 요청") }
                    TextButton(onClick = { attachMenu = false; locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION) }) { Text("현재 위치") }
                    TextButton(onClick = { attachMenu = false; dialog = "location" }) { Text("위치 입력") }
                    TextButton(onClick = { attachMenu = false; dialog = "poll" }) { Text("투표") }
                    TextButton(onClick = { attachMenu = false; dialog = "payment" }) { Text("송금") }
                }
            },
            confirmButton = { TextButton(onClick = { attachMenu = false }) { Text("닫기") } },
        )
    }
    // dialog names which FieldsDialog to show. Confirming passes the field values in label order,
    // then FieldsDialog calls onDismiss, which sets dialog back to null.
    when (dialog) {
        "offer" -> FieldsDialog("파일 전송 요청", listOf("비용 (μG)"), { dialog = null }) { v ->
            offerCost = v[0].toLongOrNull() ?: 0L
            pickOffer.launch("*/*")
        }
        "location" -> FieldsDialog("위치 보내기", listOf("위도", "경도", "메모"), { dialog = null }) { v ->
            val lat = v[0].toDoubleOrNull(); val lng = v[1].toDoubleOrNull()
            // Both coordinates must parse, or nothing is sent; the dialog closes either way.
            if (lat != null && lng != null) viewModel.sendLocation(lat, lng, v[2])
        }
        "poll" -> FieldsDialog("투표 만들기", listOf("질문", "선택지 (쉼표로 구분)"), { dialog = null }) { v ->
            val options = v[1].split(",").map { it.trim() }.filter { it.isNotEmpty() }
            // Options are split on commas, trimmed and stripped of empty entries. For example, "a,
            // ,b" gives [a, b], which passes, while "a" alone gives one option and nothing is
            // sent.
            if (v[0].isNotBlank() && options.size >= 2) viewModel.sendPoll(v[0].trim(), options)
        }
        "payment" -> FieldsDialog("송금", listOf("금액 (μG)", "메모"), { dialog = null }) { v ->
            viewModel.sendPayment(v[0].toLongOrNull() ?: 0L, v[1])
        }
    }
    // Shown while the view model holds a body to forward. Choosing a target or cancelling sets the
    // flow back to null, which hides the dialog.
    forwardBody?.let { body ->
        val targets by viewModel.allConversations.collectAsState()
        AlertDialog(
            onDismissRequest = { viewModel.pendingForwardBody.value = null },
            title = { Text("전달할 대화") },
            text = {
                LazyColumn {
                    // Every conversation is listed as a target, keyed by id.
                    items(targets, key = { it.id }) { target ->
                        Text(target.peerDisplayName, modifier = Modifier.fillMaxWidth().clickable {
                            // The message is forwarded first, then the pending body is cleared, so
                            // the dialog closes after one choice.
                            viewModel.forwardMessage(target.id, body)
                            viewModel.pendingForwardBody.value = null
                        }.padding(12.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { viewModel.pendingForwardBody.value = null }) { Text("취소") } },
        )
    }
    // The content helper gets the same timerDialog state, so it can close the dialog itself.
    if (timerDialog.value) {
        AlertDialog(
            onDismissRequest = { timerDialog.value = false },
            title = { Text("자동 삭제 타이머") },
            text = { ChatRoomScreenTimerDialogContent(viewModel, timerDialog, conversation)() },
            confirmButton = { TextButton(onClick = { timerDialog.value = false }) { Text("닫기") } },
        )
    }
    // The dialog gets the conversation snapshot from this composition; closing it sets the shared
    // flag to false.
    if (securityDialog.value) RoomSecurityDialog(viewModel, conv) { securityDialog.value = false }
}

/** Secret-room move, the chat password and, for groups, channel mode. */
@Composable
private fun RoomSecurityDialog(viewModel: ChatRoomViewModel, conv: ConversationEntity?, onDismiss: () -> Unit) {
    // The password draft lives only while the dialog is composed, so it starts empty each time the
    // dialog opens.
    var password by remember { mutableStateOf("") }
    val visible = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("방 보안") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val isSecret = conv?.isSecret == true
                // Flips secret mode relative to the value in the snapshot, then closes the dialog.
                Button(onClick = { viewModel.setSecret(!isSecret); onDismiss() }) {
                    with(RoomSecurityButtonLabel(isSecret)) { Label() }
                }
                // Shows only whether a hash exists, never the hash itself.
                Text(if (conv?.passwordHash != null) "비밀번호가 설정되어 있습니다" else "비밀번호 없음")
                OutlinedTextField(
                    value = password, onValueChange = { password = it },
                    label = { Text("채팅 비밀번호") },
                    visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    trailingIcon = { PasswordVisibilityToggle(visible) },
                )
                Row {
                    // Passes the typed text as it is, so an empty field sends "". The other button
                    // passes null.
                    TextButton(onClick = { viewModel.setPassword(password); onDismiss() }) { Text("비밀번호 설정") }
                    TextButton(onClick = { viewModel.setPassword(null); onDismiss() }) { Text("비밀번호 해제") }
                }
                // The channel toggle is offered only for groups; inside this branch conv is
                // smart-cast to non-null.
                if (conv?.isGroup == true) {
                    TextButton(onClick = { viewModel.setChannel(!conv.isChannel); onDismiss() }) {
                        Text(if (conv.isChannel) "채널 해제" else "채널로 설정")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("닫기") } },
    )
}

/** Emoticons and the user's stickers. */
@Composable
private fun EmoticonPanel(viewModel: ChatRoomViewModel, onSent: () -> Unit) {
    // Collected here, so the sticker row updates while the panel is open.
    val stickers by viewModel.stickers.collectAsState()
    Column(Modifier.padding(8.dp)) {
        Row { EMOTICONS.forEach { e -> TextButton(onClick = { viewModel.sendEmoticon(e); onSent() }) { Text(e) } } }
        Row { StickerCountLabel(stickers)(this) }
        LazyRow {
            // Tapping a sticker sends its Base64 image; its code is only the button label.
            items(stickers, key = { it.id }) { s ->
                TextButton(onClick = { viewModel.sendSticker(s.imageBase64); onSent() }) { Text(s.code) }
            }
        }
    }
}

@Composable
private fun FieldsDialog(title: String, labels: List<String>, onDismiss: () -> Unit, onConfirm: (List<String>) -> Unit) {
    // One state per label, created once. Because remember has no key, the fields keep their text
    // while this dialog stays composed, even if labels changes.
    val values = remember { labels.map { mutableStateOf("") } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // Field i edits values[i], so onConfirm gets values in the same order as labels.
                labels.forEachIndexed { i, label ->
                    OutlinedTextField(value = values[i].value, onValueChange = { values[i].value = it }, label = { Text(label) })
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(values.map { it.value }); onDismiss() }) { Text("보내기") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소") } },
    )
}

/** Title: name, trust mark for 1:1 chats (0 🔴 unverified, 1 🟡 contact, 2 🟢 QR), and typing. */
internal class ChatRoomTopBarTitle(
    private val conversationId: String,
    private val displayName: String,
    private val conversation: State<ConversationEntity?>,
    private val isSecret: Boolean,
    private val tvWhite: Color,
    private val isOpenRoom: Boolean,
    private val peerTrustLevel: State<Int>,
    private val peerTyping: State<Boolean>,
) {
    /**
     * Reads the State values during composition, so the title updates when trust, typing or the
     * conversation changes.
     */
    @Composable
    operator fun invoke() {
        val conv = conversation.value
        Column {
            // Any value other than 1 or 2, including an unknown level, shows the red mark.
            val trust = when (peerTrustLevel.value) { 1 -> "🟡"; 2 -> "🟢"; else -> "🔴" }
            // Groups and open rooms get no trust mark, so they start directly with the name.
            val mark = if (isOpenRoom || conv?.isGroup == true) "" else "$trust "
            Text(mark + displayName + (conv?.peerStatusEmoji?.let { " $it" } ?: ""), color = if (isSecret) tvWhite else Color.Unspecified)
            // Typing takes priority over the member count and the short id.
            val sub = when {
                peerTyping.value -> "입력 중…"
                // Counts the non-blank entries of the CSV. For example, "a,b,,c" gives 3, and a
                // null value gives 0.
                conv?.isGroup == true -> "멤버 ${conv.memberAccountIdsCsv.orEmpty().split(",").count { it.isNotBlank() }}명"
                else -> conversationId.take(8)
            }
            Text(sub, fontSize = 11.sp, color = if (isSecret) tvWhite else MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

internal class ChatRoomNavigationIcon(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "뒤로") }
    }
}

internal class ChatRoomSafetyIcon(private val isSecret: Boolean) {
    @Composable
    operator fun invoke() {
        // Turns white in a secret room; otherwise it uses the default tint.
        Icon(Icons.Filled.Security, "안전 번호", tint = if (isSecret) Color.White else Color.Unspecified)
    }
}

/** Locked when the room is secret or has a password. */
internal class ChatRoomSecurityIcon(private val isSecret: Boolean, private val conversation: State<ConversationEntity?>) {
    @Composable
    operator fun invoke() {
        // A password counts as a lock only through a non-null hash, so an unloaded conversation
        // shows the open lock unless the room is secret.
        val locked = isSecret || conversation.value?.passwordHash != null
        Icon(if (locked) Icons.Filled.Lock else Icons.Filled.LockOpen, "방 보안", tint = if (isSecret) Color.White else Color.Unspecified)
    }
}

@Composable
fun GroupMembersDialog(
    members: List<String>,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
    onRename: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both drafts are cleared after their buttons are pressed, so each field starts empty for the
    // next entry.
    var newMember by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("그룹 멤버") },
        text = {
            Column {
                members.forEach { m ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(m, modifier = Modifier.weight(1f))
                        TextButton(onClick = { onRemove(m) }) { Text("제거") }
                    }
                }
                OutlinedTextField(value = newMember, onValueChange = { newMember = it }, label = { Text("추가할 계정 ID") })
                // Adds the trimmed id only when it is not blank; the field is cleared either way.
                TextButton(onClick = { if (newMember.isNotBlank()) onAdd(newMember.trim()); newMember = "" }) { Text("추가") }
                OutlinedTextField(value = newName, onValueChange = { newName = it }, label = { Text("새 이름") })
                // Passes the text untrimmed and unchecked, so an empty name reaches onRename.
                TextButton(onClick = { onRename(newName); newName = "" }) { Text("이름 변경") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("닫기") } },
    )
}

/** The safety number of this account and the peer, to compare on both phones. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SafetyNumberScreen(
    conversationId: String,
    peerName: String,
    onBack: () -> Unit,
    viewModel: ChatRoomViewModel = hiltViewModel(),
) {
    // Shows the fallback message until the view model has a number.
    val number by viewModel.safetyNumber.collectAsState()
    // Runs loadSafetyNumber once per conversationId, not on every recomposition.
    LaunchedEffect(conversationId) { viewModel.loadSafetyNumber() }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("안전 번호 · $peerName") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "뒤로") } },
        )
        // Splits the digits into blocks of 5 and puts four blocks on each line; a 60-digit number
        // gives three lines of four blocks.
        Text(
            number?.chunked(5)?.chunked(4)?.joinToString("\n") { it.joinToString(" ") } ?: "안전 번호를 계산할 수 없습니다 (먼저 메시지를 주고받으세요)",
            modifier = Modifier.padding(24.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        Text("양쪽 화면의 숫자가 같으면 대화가 안전합니다.", modifier = Modifier.padding(horizontal = 24.dp))
    }
}
