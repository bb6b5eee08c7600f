/*
 * Holds the member selection for a new group chat and creates the group once it has a name and at
 * least one member. Taps on listed app contacts and manually typed account ids both feed one
 * shared set of selected ids. create() takes a snapshot of that set and passes it to the
 * conversation repository.
 */
package com.solrafen.messenger.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrafen.messenger.contacts.ContactsRepository
import com.solrafen.messenger.core.messaging.ConversationRepository
import com.solrafen.messenger.core.storage.entities.ContactEntity
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class NewGroupViewModel @Inject constructor(
    private val repo: ConversationRepository,
    private val contactRepo: ContactsRepository
) : ViewModel() {

    private val _selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedIds = _selectedIds.asStateFlow()

    val availableContacts: StateFlow<List<ContactEntity>> = contactRepo
        .streamAppContacts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun toggle(accountId: String) {
        val current = _selectedIds.value
        // Each call flips membership, so tapping the same contact twice leaves it unselected.
        _selectedIds.value = if (current.contains(accountId)) current - accountId else current + accountId
    }

    fun addManualId(accountId: String) {
        if (accountId.isNotBlank()) {
            // The id is trimmed before it is added, and because this is a set, an id that is
            // already selected is not added twice.
            _selectedIds.value = _selectedIds.value + accountId.trim()
        }
    }

    fun create(name: String, onCreated: (String) -> Unit) {
        val ids = _selectedIds.value.toList()
        if (name.isBlank() || ids.isEmpty()) return
        // The id is passed to onCreated only after the repository returns it.
        viewModelScope.launch {
            val id = repo.createGroup(name.trim(), ids)
            onCreated(id)
        }
    }
}
