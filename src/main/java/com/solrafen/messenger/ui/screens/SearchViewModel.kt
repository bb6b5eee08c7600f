/*
 * Runs one search text against both messages and conversations and exposes each result list as
 * state for the screen. setQuery() writes the shared query. Each result flow waits until typing
 * has paused for 200 ms, then switches to a fresh repository search and cancels the previous one.
 */
package com.solrafen.messenger.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrafen.messenger.core.messaging.ConversationRepository
import com.solrafen.messenger.core.storage.entities.ConversationEntity
import com.solrafen.messenger.core.storage.entities.MessageEntity
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class SearchViewModel @Inject constructor(
    private val repo: ConversationRepository
) : ViewModel() {
    private val _query = MutableStateFlow("")
    val query = _query.asStateFlow()

    @OptIn(ExperimentalCoroutinesApi::class)
    val matchedMessages: StateFlow<List<MessageEntity>> = _query
        .debounce(200)
        .flatMapLatest { q -> if (q.isBlank()) flowOf(emptyList()) else repo.searchMessages(q) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(2000), emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val matchedConversations: StateFlow<List<ConversationEntity>> = _query
        .debounce(200)
        .flatMapLatest { q -> if (q.isBlank()) flowOf(emptyList()) else repo.searchConversations(q) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(2000), emptyList())

    fun setQuery(q: String) { _query.value = q }
}
