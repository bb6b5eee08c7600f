/*
 * Renders the contacts screen by collecting the view model's streams into Compose state: a
 * distribution quote strip, a sync button with its permission flow, a status line, a two-section
 * list and a per-contact action dialog. User actions call view model methods, and the view model's
 * new emissions recompose the screen. An invite request is handled as a one-shot event: an SMS
 * chooser is opened, then the request is consumed. The permission flag and the open dialog's
 * contact live in local remembered state.
 */
package com.solrafen.messenger.ui.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.solrafen.messenger.core.storage.entities.ContactEntity

/**
 * Contacts list with two sections: matched friends and unmatched contacts.
 *
 * Permission flow: the sync button requests READ_CONTACTS first; once granted, `sync()` runs
 * right away and on later taps.
 */
@Composable
fun ContactsScreen(
    onOpenConversation: (String) -> Unit,
    viewModel: ContactsViewModel = hiltViewModel(),
) {
    val contacts by viewModel.contacts.collectAsState()
    val unmatched by viewModel.unmatched.collectAsState()
    val status by viewModel.status.collectAsState()
    val busy by viewModel.busy.collectAsState()
    val inviteReq by viewModel.invite.collectAsState()
    val ctx = LocalContext.current
    val quote by viewModel.quote.collectAsState()
    // Keyed on Unit, so the quote is refreshed once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { viewModel.refreshQuote() }

    // Keyed on the request, so the effect restarts whenever a new request arrives. A null request
    // returns at once and does nothing.
    LaunchedEffect(inviteReq) {
        val req = inviteReq ?: return@LaunchedEffect
        val text = buildString {
            append("Solrafen Messenger 초대\n")
            append("다운로드: ${viewModel.downloadBaseUrl}/download\n")
            append("인증 문장: ${req.sentence}\n")
            append("(5분 안에 1번만 사용 가능)")
        }
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // The smsto URI addresses the message to the contact's E.164 number, and the sms_body
            // extra pre-fills the invite text.
            data = Uri.parse("smsto:${req.contact.phoneE164}")
            putExtra("sms_body", text)
        }
        // runCatching keeps a device with no SMS handler from crashing the screen. A failed launch
        // is ignored silently.
        runCatching { ctx.startActivity(Intent.createChooser(intent, "초대 SMS 보내기")) }
        // Called after every launch attempt, including a failed one, so the same request is not
        // re-sent by a later restart of this effect.
        viewModel.consumeInvite()
    }
    // Seeded from a one-time permission check and afterwards changed only by the launcher
    // callback. A grant or revoke made outside this screen is not seen until the screen re-enters
    // composition.
    var granted by remember { mutableStateOf(viewModel.hasReadContactsPermission()) }
    // When non-null, the action dialog below is shown for this contact. It is set through the
    // row's onMenu callback.
    var menuFor by remember { mutableStateOf<ContactEntity?>(null) }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        granted = isGranted
        // Sync starts right after a grant, so the user does not have to tap again. A denial leaves
        // the button offering the permission request.
        if (isGranted) viewModel.sync()
    }

    Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
        // Distribution quote strip — shows what the next invite will cost, or that the cap is reached.
        quote?.let { q ->
            val label = when {
                // The cap check comes first, so a blocked quote never shows a cost.
                !q.allowed -> "❌ 한도 도달 (${q.distributionsUsed}/${q.hardCap})"
                // A zero next cost counts as free. With freeLimit 3 and distributionsUsed 1, the
                // label shows 2 remaining.
                q.nextCostMicroGene == 0L -> "✓ 무료 (남은 ${q.freeLimit - q.distributionsUsed}회)"
                else -> "다음 초대: ${q.nextCostMicroGene / 1_000_000} Gene (#${q.distributionsUsed + 1})"
            }
            Text(
                label,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("친구", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Disabled while busy, so a second sync or permission request cannot start on top of
            // one still running.
            Button(
                onClick = {
                    if (granted) viewModel.sync() else launcher.launch(Manifest.permission.READ_CONTACTS)
                },
                enabled = !busy,
            ) {
                if (busy) CircularProgressIndicator(modifier = Modifier.padding(4.dp))
                else Text(if (granted) "연락처 동기화" else "권한 허용")
            }
        }
        status?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 8.dp))
            Spacer(Modifier.height(8.dp))
        }
        // The empty-state hint depends on the permission flag: it asks for a sync once granted, or
        // asks for the permission otherwise.
        if (contacts.isEmpty() && unmatched.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    if (granted) "연락처 동기화 후 친구가 여기 표시됩니다."
                    else "READ_CONTACTS 권한을 허용해야 친구를 매칭할 수 있습니다.",
                    modifier = Modifier.padding(32.dp),
                )
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(8.dp)) {
                if (contacts.isNotEmpty()) {
                    item { ContactsHeader(contacts) }
                }
                // The "m-" and "u-" prefixes keep keys distinct if one number appears in both
                // lists. LazyColumn throws on duplicate keys.
                items(contacts, key = { "m-${it.phoneE164}" }) { contact ->
                    ContactRow(
                        contact = contact,
                        model = viewModel,
                        onOpenConversation = onOpenConversation,
                        onMenu = { menuFor = it },
                    )
                }
                if (unmatched.isNotEmpty()) {
                    item { UnmatchedHeader(unmatched) }
                    items(unmatched, key = { "u-${it.phoneE164}" }) { contact ->
                        UnmatchedContactRow(contact = contact, model = viewModel)
                    }
                }
            }
        }
    }

    // Every button in the dialog clears menuFor before calling the view model, so the dialog
    // closes at once, whatever the call does.
    menuFor?.let { c ->
        AlertDialog(
            onDismissRequest = { menuFor = null },
            title = { Text(c.displayName) },
            confirmButton = {
                TextButton(onClick = { menuFor = null; viewModel.toggleStar(c.phoneE164) }) {
                    StarLabel(c)
                }
            },
            dismissButton = {
                Row(verticalAlignment = Alignment.Top) {
                    // cycle trust: 0 (unverified) -> 1 (contactVerified) -> 2 (qrVerified) -> 0
                    val nextTrust = (c.trustLevel + 1) % 3
                    // The label names the level the tap will set, not the current one. For
                    // example, a contact at level 2 shows the reset-to-unverified label, because
                    // the next level is 0.
                    val label = when (nextTrust) {
                        1 -> "🟡 연락처 확인"
                        2 -> "🟢 QR 검증"
                        else -> "🔴 미검증으로"
                    }
                    TextButton(onClick = {
                        menuFor = null; viewModel.setTrustLevel(c.phoneE164, nextTrust)
                    }) { Text(label) }
                    TextButton(onClick = { menuFor = null; viewModel.toggleBlock(c.phoneE164) }) {
                        BlockLabel(c)
                    }
                    TextButton(onClick = { menuFor = null }) { Text("취소") }
                }
            },
        )
    }
}
