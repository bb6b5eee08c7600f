/*
 * Collects a group name and a set of member account IDs, then asks NewGroupViewModel to create the
 * group. The name lives in local Compose state, while the contact list and the selected IDs are
 * collected from the view model, so every change there recomposes the screen. IDs enter the
 * selection in three ways: tapping a contact row or its checkbox, typing an ID, or scanning a QR
 * code, and the last two both go through addManualId. Selected IDs that match no contact are
 * listed in their own section so they can still be removed.
 */
package com.solrafen.messenger.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Material 3's TopAppBar and ListItem need the experimental opt-in. The view model defaults to the
 * Hilt-provided instance, and callers can pass their own instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewGroupScreen(
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    viewModel: NewGroupViewModel = hiltViewModel()
) {
    // The group name exists only in this composition and is passed to the view model only when the
    // create button is pressed.
    var name by remember { mutableStateOf("") }
    val availableContacts by viewModel.availableContacts.collectAsState()
    // Selected IDs are compared as plain strings against each contact's accountId, both for
    // checkbox state and for finding IDs that match no contact.
    val selectedIds by viewModel.selectedIds.collectAsState()

    // QR Scanner launcher
    val qrScanLauncher = rememberLauncherForActivityResult(
        contract = ScanContract()
    ) { result ->
        result.contents?.let { scannedId ->
            viewModel.addManualId(scannedId)
        }
    }

    // The create button in the actions slot is enabled only when the name has non-blank text and
    // at least one ID is selected. For example, the name "  " with three IDs selected keeps it
    // disabled. The view model receives onCreated, so any navigation after creation depends on
    // when it calls that callback.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("새 그룹") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "뒤로")
                    }
                },
                actions = {
                    Button(onClick = { viewModel.create(name, onCreated) }, enabled = name.isNotBlank() && selectedIds.isNotEmpty()) {
                        Icon(Icons.Default.Check, contentDescription = null)
                        Spacer(Modifier.width(4.dp))
                        Text("만들기")
                    }
                    Spacer(Modifier.width(8.dp))
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Column(modifier=Modifier.padding(16.dp)) {
                // Group Name
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("그룹 이름") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                
                Spacer(Modifier.height(16.dp))
                Text("멤버 추가 (${selectedIds.size})", style = MaterialTheme.typography.titleSmall)

                // Add Member Section: manual ID / QR
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This is remembered inside the Row, so the typed ID survives recomposition
                    // but stays separate from the group name.
                    var manualId by remember { mutableStateOf("") }
                    OutlinedTextField(
                        value = manualId,
                        onValueChange = { manualId = it },
                        label = { Text("친구 Account ID 등록") },
                        modifier = Modifier.weight(1f),
                        trailingIcon = {
                            IconButton(onClick = {
                                if (manualId.isNotBlank()) {
                                    // Blank input is ignored. Otherwise the text is sent exactly
                                    // as typed, with no trimming, and the field is then cleared
                                    // for the next ID.
                                    viewModel.addManualId(manualId)
                                    manualId = ""
                                }
                            }) {
                                Icon(Icons.Default.Add, contentDescription = "추가")
                            }
                        },
                        singleLine = true
                    )
                    
                    // QR scanner launch button
                    IconButton(
                        onClick = {
                            val options = ScanOptions().apply {
                                // The scan is limited to QR codes, with no beep. The prompt asks
                                // for a friend's Account ID code. Whatever text the code holds is
                                // added through addManualId, and a cancelled scan returns null
                                // contents, which adds nothing.
                                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                setPrompt("친구의 Account ID QR코드를 스캔하세요")
                                setBeepEnabled(false)
                                setBarcodeImageEnabled(true)
                            }
                            qrScanLauncher.launch(options)
                        },
                        modifier = Modifier.size(56.dp).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer)
                    ) {
                        Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan All", tint = MaterialTheme.colorScheme.onSecondaryContainer)
                    }
                }
            }
            
            HorizontalDivider()
            
            Text("친구 목록", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            
            // weight(1f) lets the list take the height left under the header and divider and
            // scroll inside it.
            LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp)) {
                // Items are addressed by index into the current snapshot of availableContacts. A
                // contact without an accountId shows the unregistered label.
                items(availableContacts.size) { idx ->
                    val c = availableContacts[idx]
                    // A contact with a null accountId can never appear checked, and the click
                    // handlers below do nothing for it.
                    val isSelected = c.accountId != null && selectedIds.contains(c.accountId)
                    ListItem(
                        headlineContent = { Text(c.displayName) },
                        supportingContent = { Text(c.accountId ?: "미등록 친구") },
                        leadingContent = { Icon(Icons.Default.Person, null) },
                        trailingContent = {
                            Checkbox(
                                checked = isSelected,
                                onCheckedChange = {
                                    c.accountId?.let { viewModel.toggle(it) }
                                }
                            )
                        },
                        modifier = Modifier.clickable {
                            // Tapping the whole row triggers the same toggle as the checkbox, so
                            // both stay in step through selectedIds.
                            c.accountId?.let { viewModel.toggle(it) }
                        }
                    )
                }
                
                // 만약 리스트에 없는 ID가 추가되어 있다면 보여줍니다.
                val addedNotInContacts = selectedIds.filter { sId -> availableContacts.none { it.accountId == sId } }
                // This list is rebuilt on every recomposition. For example, if selectedIds is [a,
                // x] and only a belongs to a contact, x appears here under the added-members
                // header. If every selected ID matches a contact, the header is not shown at all.
                if (addedNotInContacts.isNotEmpty()) {
                    item { Text("추가된 멤버", modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.labelMedium) }
                    items(addedNotInContacts.size) { idx ->
                        val idStr = addedNotInContacts[idx]
                        // These rows have no checkbox. Their close button calls toggle with the
                        // same ID, the same call the contact checkboxes use.
                        ListItem(
                            headlineContent = { Text("새로운 멤버") },
                            supportingContent = { Text(idStr) },
                            leadingContent = { Icon(Icons.Default.AccountCircle, null) },
                            trailingContent = {
                                IconButton(onClick = { viewModel.toggle(idStr) }) { Icon(Icons.Default.Close, null) }
                            }
                        )
                    }
                }
            }
        }
    }
}
