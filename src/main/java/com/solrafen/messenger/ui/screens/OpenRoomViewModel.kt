/*
 * Backs the open-room screen: it loads the server's room list into a state flow and derives a
 * per-room active count from local message history and live presence. Creating or joining a room
 * goes to the server first, then records the room locally as a group. Every failure is routed
 * through report into one error state, which stays set until consumeError clears it.
 */
package com.solrafen.messenger.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrafen.messenger.bootstrap.MessagingFacade
import com.solrafen.messenger.core.crypto.IdentityRepository
import com.solrafen.messenger.core.messaging.ConversationRepository
import com.solrafen.messenger.core.network.IdentityHttpClient
import com.solrafen.messenger.core.storage.dao.MessageDao
import com.solrafen.messenger.shared.CreateOpenRoomRequest
import com.solrafen.messenger.shared.OpenRoom
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class OpenRoomViewModel @Inject constructor(
    private val identityClient: IdentityHttpClient,
    private val identityRepo: IdentityRepository,
    private val convRepo: ConversationRepository,
    private val messageDao: MessageDao,
    val facade: MessagingFacade,
) : ViewModel() {

    private val _rooms = MutableStateFlow<List<OpenRoom>>(emptyList())
    val rooms: StateFlow<List<OpenRoom>> = _rooms.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** The last failure to reach the server, until the screen shows it. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    fun consumeError() { _error.value = null }

    // Active count per room: the larger of senders in the last 24h and members currently seen live
    val activeCountPerRoom: StateFlow<Map<String, Int>> = combine(
        _rooms.flatMapLatest { rooms ->
            if (rooms.isEmpty()) flowOf(emptyMap())
            else {
                // The 24-hour cutoff is computed only when the room list emits, so the window
                // stays fixed until the list changes.
                val sinceMs = System.currentTimeMillis() - 24L * 60 * 60 * 1000
                // Combining a list of flows emits only after each room's count flow has emitted
                // once, producing a map from room id to sender count.
                combine(rooms.map { room ->
                    messageDao.countActiveSenders(room.id, sinceMs)
                        .map { count -> room.id to count }
                }) { pairs -> pairs.toMap() }
            }
        },
        facade.openRoomPresence,
    ) { dbCounts, livePresence ->
        val now = System.currentTimeMillis()
        val staleMs = 90_000L
        // The union of keys keeps rooms that appear only in live presence.
        val allRoomIds = dbCounts.keys + livePresence.keys
        allRoomIds.associate { roomId ->
            val dbCount = dbCounts[roomId] ?: 0
            // An entry counts as live if its value is under 90 seconds old: with now at 1,000,000,
            // 950,000 counts and 900,000 does not. Now is read only when either source emits.
            val liveCount = livePresence[roomId]?.count { now - it.value < staleMs } ?: 0
            // For example, 3 recent senders and 5 live members give 5.
            roomId to maxOf(dbCount, liveCount)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * The list loads as soon as the view model is created.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _isLoading.value = true
            // A failed fetch keeps the previous list and is reported; loading is still reset.
            runCatching { _rooms.value = identityClient.listOpenRooms() }.onFailure(::report)
            _isLoading.value = false
        }
    }

    fun createRoom(name: String, description: String?) {
        viewModelScope.launch {
            runCatching {
                val identity = identityRepo.bootstrap()
                val room = identityClient.createOpenRoom(CreateOpenRoomRequest(name, description, identity.accountId))
                // Store the new room locally as an open group created by this account
                convRepo.ensureGroup(room.id, room.name, identity.accountId, true, identity.accountId)
                // refresh launches its own coroutine, so a failed reload is reported there rather
                // than by this runCatching.
                refresh()
            }.onFailure(::report)
        }
    }

    fun joinRoom(room: OpenRoom, onJoined: (String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                val identity = identityRepo.bootstrap()
                val response = identityClient.joinOpenRoom(room.id, identity.accountId)
                // A rejected join throws here with the server's message or a fixed fallback, so
                // nothing is stored and onJoined is not called.
                check(response.success) { response.message ?: "참여하지 못했습니다" }
                // Unlike createRoom, the room's creator is recorded, not this account.
                convRepo.ensureGroup(room.id, room.name, identity.accountId, true, room.creatorAccountId)
                // Members are stored as one comma-joined string.
                convRepo.updateGroupMembers(room.id, response.members.joinToString(","))
                onJoined(room.id)
            }.onFailure(::report)
        }
    }

    /**
     * Falls back to toString when the throwable has no message.
     */
    private fun report(e: Throwable) { _error.value = e.message ?: e.toString() }
}
