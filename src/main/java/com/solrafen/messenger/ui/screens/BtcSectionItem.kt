/*
 * Emits a 20 dp spacer and then BtcSection, handing it the WalletViewModel captured at
 * construction, so the pair can be placed as one callable item.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BtcSectionItem(
    private val viewModel: WalletViewModel
) {
@Composable
    operator fun invoke() {
        Spacer(modifier = Modifier.height(20.dp))
        BtcSection(viewModel)
    }
}
