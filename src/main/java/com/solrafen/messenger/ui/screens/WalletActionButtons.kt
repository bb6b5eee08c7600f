/*
 * Lays out a full-width row of wallet actions under a 12 dp gap: receive, a beg button only for
 * non-masters, and send. Each button just sets its own MutableState flag to true, so the caller
 * owning those flags decides what opens. Equal weights split the row evenly between two or three
 * buttons.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class WalletActionButtons(
    private val viewModel: WalletViewModel,
    private val showReceive: MutableState<Boolean>,
    private val showBeg: MutableState<Boolean>,
    private val chonsu: State<Int?>,
    private val showSend: MutableState<Boolean>
) {
@Composable
    operator fun invoke() {
        Spacer(modifier = Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = { showReceive.value = true },
                modifier = Modifier.weight(1f)
            ) { Text("받기") }

            // Beg button is not shown for masters; it is disabled while chonsu is negative
            if (!viewModel.isMaster()) {
                // A null chonsu is read as 0, so the beg button stays enabled until a value
                // arrives; for example, null becomes 0 and is enabled, while -1 disables it.
                val currentChonsu = chonsu.value ?: 0
                OutlinedButton(
                    onClick = { showBeg.value = true },
                    modifier = Modifier.weight(1f),
                    enabled = currentChonsu >= 0
                ) { Text("조르기") }
            }

            // Send is a filled button with default colors, while receive and beg are outlined.
            Button(
                onClick = { showSend.value = true },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors()
            ) { Text("보내기") }
        }
    }
}
