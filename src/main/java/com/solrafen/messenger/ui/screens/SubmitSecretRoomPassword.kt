/*
 * Verifies pw; on success closes the prompt then enters secret mode, otherwise leaves the prompt
 * open.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.runtime.MutableState

private suspend fun submitSecretRoomPassword(
    viewModel: ChatListViewModel,
    pw: String,
    secretRoomPasswordPrompt: MutableState<Boolean>,
) {
    if (viewModel.verifySecretRoomPassword(pw)) {
        secretRoomPasswordPrompt.value = false
        viewModel.enterSecretMode()
    }
}
