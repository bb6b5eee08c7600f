/*
 * Renders a search screen that reads the query and two result lists from SearchViewModel and
 * writes edits back through setQuery, so the view model owns all search state and this composable
 * only displays it. Typing updates the query flow, and the result flows are expected to change in
 * response, which recomposes the list. Conversation hits and message hits share one LazyColumn,
 * each group with a counted header, and any tapped row reports a conversation id through
 * onOpenConversation.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.solrafen.messenger.ui.common.Avatar
import com.solrafen.messenger.ui.common.TimeFormat

/**
 * 검색 화면.
 *  - 상단: 검색 입력
 *  - "대화" 섹션: 일치한 대화 (탭 → 해당 대화)
 *  - "메시지" 섹션: 일치한 메시지 (탭 → 해당 대화)
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    onOpenConversation: (conversationId: String) -> Unit,
    onBack: () -> Unit,
    viewModel: SearchViewModel = hiltViewModel()
) {
    // collectAsState makes each of these three flows a recomposition trigger, so any new emission
    // redraws the field and the list.
    val query by viewModel.query.collectAsState()
    val convs by viewModel.matchedConversations.collectAsState()
    val msgs by viewModel.matchedMessages.collectAsState()

    // The search field sits in the app bar's title slot, so it stays fixed while the results below
    // scroll.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    OutlinedTextField(
                        value = query,
                        onValueChange = viewModel::setQuery,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("검색 (대화 / 메시지 본문)") },
                        singleLine = true
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "뒤로") }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // A group with no hits gets neither a header nor rows.
            if (convs.isNotEmpty()) {
                // The header count is the list size, e.g. three matched conversations give "대화
                // (3)".
                item { Text("대화 (${convs.size})", modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.labelLarge) }
                // LazyColumn keys must be unique across the whole list, and both groups share it,
                // so the "c-" and "m-" prefixes keep a conversation and a message with the same id
                // from clashing.
                items(convs, key = { "c-" + it.id }) { c ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onOpenConversation(c.id) }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Avatar(c.peerAccountId, c.peerDisplayName)
                        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                            Text(c.peerDisplayName, style = MaterialTheme.typography.bodyLarge)
                            // ifBlank also covers a preview that is only whitespace, not just an
                            // empty one, and substitutes the placeholder text.
                            Text(
                                c.lastMessagePreview.ifBlank { "(아직 메시지 없음)" },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // The divider is emitted inside each item, so it scrolls and recycles together
                    // with its row.
                    HorizontalDivider()
                }
            }
            if (msgs.isNotEmpty()) {
                item { Text("메시지 (${msgs.size})", modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.labelLarge) }
                // Tapping a message opens its whole conversation, not a position inside it; only
                // conversationId is passed on.
                items(msgs, key = { "m-" + it.id }) { m ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onOpenConversation(m.conversationId) }
                            .padding(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(m.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // take(8) keeps at most the first eight characters, and "..." is
                            // always appended, so "abcdef1234" shows as "abcdef12...", while a
                            // shorter id is shown whole with the dots added anyway.
                            Text(
                                "${m.conversationId.take(8)}... · ${TimeFormat.shortRelative(m.timestampMs)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    HorizontalDivider()
                }
            }
            // The no-results line needs a non-blank query, so an empty or whitespace-only query
            // leaves the list completely empty instead of showing the notice.
            if (query.isNotBlank() && convs.isEmpty() && msgs.isEmpty()) {
                item {
                    Text(
                        "일치하는 결과가 없습니다.",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
