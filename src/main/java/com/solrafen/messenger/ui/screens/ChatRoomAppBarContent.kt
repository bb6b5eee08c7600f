/*
 * Builds a chat room's top app bar as a callable class, plus a timer icon that lights up while
 * auto-delete is on. invoke picks the bar colors, then composes the title, the back button and the
 * action row from the constructor's State values, so reading them during composition redraws the
 * bar when they change. The security and timer buttons only set MutableState flags that the caller
 * owns and watches to open its dialogs. Group rooms get a member dialog wired to the view model,
 * and other rooms get voice and video call buttons that ask for permissions before starting a
 * call.
 */
package com.solrafen.messenger.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.solrafen.messenger.core.storage.entities.ConversationEntity

/**
 * Holds no state of its own beyond what it is given; each invoke call recomposes from the passed
 * State objects and callbacks.
 */
internal class ChatRoomAppBarContent(
    private val isSecret: Boolean,
    private val conversationId: String,
    private val displayName: String,
    private val conversation: State<ConversationEntity?>,
    private val isOpenRoom: Boolean,
    private val peerTrustLevel: State<Int>,
    private val peerTyping: State<Boolean>,
    private val onBack: () -> Unit,
    private val onOpenSafetyNumbers: ((String, String) -> Unit)?,
    private val viewModel: ChatRoomViewModel,
    private val securityDialog: MutableState<Boolean>,
    private val timerDialog: MutableState<Boolean>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The same white is used for the secret-room bar colors and is passed to the title as
        // tvWhite, even when the room is not secret.
        val tint = Color.White
        // 비밀 대화방은 진한 녹색 바탕에 흰색 제목과 아이콘을 쓴다.
        val topContainerColor = if (isSecret) {
            TopAppBarDefaults.topAppBarColors(
                containerColor = Color(0xFF1B5E20),
                navigationIconContentColor = tint,
                titleContentColor = tint,
                actionIconContentColor = tint
            )
        } else {
            TopAppBarDefaults.topAppBarColors()
        }
        TopAppBar(
            title = {
                ChatRoomTopBarTitle(
                    conversationId = conversationId,
                    displayName = displayName,
                    conversation = conversation,
                    isSecret = isSecret,
                    tvWhite = tint,
                    isOpenRoom = isOpenRoom,
                    peerTrustLevel = peerTrustLevel,
                    peerTyping = peerTyping
                )()
            },
            navigationIcon = { ChatRoomNavigationIcon(onBack)() },
            actions = {
                if (!isOpenRoom && onOpenSafetyNumbers != null) {
                    // The safety-number button appears only for rooms that are not open and when a
                    // callback is supplied, and it passes this room's id and display name.
                    IconButton(onClick = { onOpenSafetyNumbers(conversationId, displayName) }) {
                        ChatRoomSafetyIcon(isSecret)()
                    }
                }
                IconButton(onClick = { securityDialog.value = true }) {
                    // This button does not show a dialog itself; setting securityDialog to true
                    // leaves opening the dialog to whoever reads that flag, and the timer button
                    // below works the same way.
                    ChatRoomSecurityIcon(isSecret, conversation)()
                }
                IconButton(onClick = { timerDialog.value = true }) {
                    ChatRoomTimerIcon(conversation)()
                }
                val isGroup = conversation.value?.isGroup == true
                var showGroupDialog by remember { mutableStateOf(false) }
                if (isGroup) {
                    // Tapping only sets the remembered flag, which recomposes the actions and
                    // shows the dialog below.
                    IconButton(onClick = { showGroupDialog = true }) {
                        Icon(Icons.Filled.Group, contentDescription = null)
                    }
                    if (showGroupDialog) {
                        // Member ids come from a comma-separated string with blank entries
                        // dropped, so "a,,b," gives [a, b], and a missing conversation or missing
                        // string gives an empty list.
                        val members = conversation.value
                            ?.memberAccountIdsCsv
                            ?.split(",")
                            ?.filter { !it.isBlank() }
                            ?: emptyList()
                        // The callbacks are positional: add member, remove member, rename
                        // conversation, then dismiss, which clears the flag.
                        GroupMembersDialog(
                            members,
                            { viewModel.addGroupMember(it) },
                            { viewModel.removeGroupMember(it) },
                            { viewModel.renameConversation(it) },
                            { showGroupDialog = false }
                        )
                    }
                } else {
                    // A call starts once its permissions are granted; a refusal starts nothing.
                    var pendingVideo by remember { mutableStateOf(false) }
                    // The result arrives later, so pendingVideo is read then to know which button
                    // started the request; the call starts only when the result map is non-empty
                    // and every permission was granted.
                    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
                        if (granted.isNotEmpty() && granted.values.all { it }) viewModel.callController.startCall(conversationId, pendingVideo)
                    }
                    // pendingVideo is set before launch so the permission callback sees the right
                    // call type.
                    IconButton(onClick = { pendingVideo = false; permissions.launch(callPermissions(false)) }) {
                        Icon(Icons.Filled.Call, contentDescription = "음성통화")
                    }
                    IconButton(onClick = { pendingVideo = true; permissions.launch(callPermissions(true)) }) {
                        Icon(Icons.Filled.Videocam, contentDescription = "영상통화")
                    }
                }
            },
            colors = topContainerColor
        )
    }
}

// 자동 삭제 타이머가 켜져 있으면 아이콘을 강조색으로 표시한다.
internal class ChatRoomTimerIcon(private val conversation: State<ConversationEntity?>) {
    @Composable
    operator fun invoke() {
        // A missing conversation or a timer of zero or less counts as off.
        val tint = if ((conversation.value?.disappearTimerSec ?: 0) > 0) {
            MaterialTheme.colorScheme.primary
        } else {
            Color.Unspecified
        }
        Icon(Icons.Filled.Timer, "자동 삭제 타이머", tint = tint)
    }
}
