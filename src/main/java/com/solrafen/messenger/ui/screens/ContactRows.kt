/*
 * Compose rows for the contacts screen: a count header and a row for each friend already on the
 * app, then a count header and an invite row for each phone-book entry that is not. Friend rows
 * pass taps to ContactsViewModel.startChatWith and menu taps to the caller's onMenu. StarLabel and
 * BlockLabel give that menu its text from the contact's current starred and blocked flags.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import com.solrafen.messenger.core.storage.entities.ContactEntity
import com.solrafen.messenger.ui.common.Avatar

@Composable
fun ContactsHeader(contacts: List<ContactEntity>) {
    // The count is the size of the list passed in, so it always matches the rows the caller
    // renders under it.
    Text("앱 사용 친구 (${contacts.size})", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(8.dp))
}

/** A friend on the app: tap opens the chat, the menu button sets star, trust and block. */
@Composable
fun ContactRow(
    contact: ContactEntity,
    model: ContactsViewModel,
    onOpenConversation: (String) -> Unit,
    onMenu: (ContactEntity) -> Unit,
) {
    // Only trust levels 1 and 2 get their own mark; 0, negative values and anything above 2 all
    // show the red one.
    val trust = when (contact.trustLevel) { 1 -> "🟡"; 2 -> "🟢"; else -> "🔴" }
    // The avatar is keyed by account id and falls back to the E.164 phone number when there is
    // none; in that case the supporting line is blank.
    ListItem(
        leadingContent = { Avatar(contact.accountId ?: contact.phoneE164, contact.displayName) },
        headlineContent = { Text("$trust ${contact.displayName}${if (contact.starred) " ★" else ""}${if (contact.blocked) " 🚫" else ""}") },
        supportingContent = { Text(contact.accountId.orEmpty()) },
        trailingContent = { TextButton(onClick = { onMenu(contact) }) { Text("메뉴") } },
        modifier = Modifier.clickable { model.startChatWith(contact, onOpenConversation) },
    )
}

@Composable
fun UnmatchedHeader(contacts: List<ContactEntity>) {
    Text("초대할 수 있는 연락처 (${contacts.size})", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(8.dp))
}

/** A phone-book entry not on the app: invite it by SMS after the quoted cost. */
@Composable
fun UnmatchedContactRow(contact: ContactEntity, model: ContactsViewModel) {
    ListItem(
        headlineContent = { Text(contact.displayName) },
        supportingContent = { Text(contact.phoneE164) },
        trailingContent = { TextButton(onClick = { model.createInviteFor(contact) }) { Text("초대") } },
    )
}

@Composable
fun StarLabel(contact: ContactEntity) {
    Text(if (contact.starred) "★ 즐겨찾기 해제" else "☆ 즐겨찾기")
}

@Composable
fun BlockLabel(contact: ContactEntity) {
    Text(if (contact.blocked) "차단 해제" else "차단")
}
