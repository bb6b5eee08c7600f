/*
 * Lists the server's open chat rooms from OpenRoomViewModel's flows and lets the user refresh,
 * join or create one. Tapping a room calls joinRoom, and navigation happens only through its
 * callback, using whatever room id string joinRoom hands back. Creating a room goes through a
 * local dialog that calls createRoom. Errors appear as a long toast and are then handed back
 * through consumeError.
 */
package com.solrafen.messenger.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

/** The server's open rooms with how many are active in each; create one or join one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OpenRoomListScreen(
    onBack: () -> Unit,
    onOpenRoom: (String) -> Unit,
    viewModel: OpenRoomViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val rooms by viewModel.rooms.collectAsState()
    val loading by viewModel.isLoading.collectAsState()
    val active by viewModel.activeCountPerRoom.collectAsState()
    val error by viewModel.error.collectAsState()
    var creating by remember { mutableStateOf(false) }
    // The effect is keyed on the error value, so the toast fires each time a new error arrives; a
    // null error does nothing.
    LaunchedEffect(error) {
        error?.let { Toast.makeText(context, "오픈채팅 오류: $it", Toast.LENGTH_LONG).show(); viewModel.consumeError() }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("오픈채팅") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "뒤로") } },
                actions = { TextButton(onClick = viewModel::refresh) { Text("새로고침") } },
            )
        },
        floatingActionButton = { FloatingActionButton(onClick = { creating = true }) { Icon(Icons.Filled.Add, "방 만들기") } },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The empty message waits until loading is false, so it does not flash while a fetch
            // is running.
            if (rooms.isEmpty() && !loading) Text("열린 방이 없습니다", Modifier.padding(24.dp))
            LazyColumn {
                // Rows are keyed by room id, so a refresh that reorders rooms keeps each row's
                // state with its room. The activity count comes from a separate map and shows 0
                // for rooms missing from it. The member count appears only when a room has no
                // description.
                items(rooms, key = { it.id }) { room ->
                    ListItem(
                        headlineContent = { Text(room.name) },
                        supportingContent = { Text(room.description ?: "멤버 ${room.memberCount}명") },
                        trailingContent = { Text("활동 ${active[room.id] ?: 0}명") },
                        modifier = Modifier.clickable { viewModel.joinRoom(room) { onOpenRoom(it) } },
                    )
                }
            }
        }
    }
    if (creating) {
        // Both fields are remembered inside the if, so each opening of the dialog starts them
        // empty.
        var name by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        // A blank name skips createRoom, but the dialog closes either way. The name is trimmed,
        // and a blank description becomes null.
        AlertDialog(
            onDismissRequest = { creating = false },
            title = { Text("오픈채팅방 만들기") },
            text = {
                Column {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("방 이름") })
                    OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("설명") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (name.isNotBlank()) viewModel.createRoom(name.trim(), description.ifBlank { null })
                    creating = false
                }) { Text("만들기") }
            },
            dismissButton = { TextButton(onClick = { creating = false }) { Text("취소") } },
        )
    }
}
