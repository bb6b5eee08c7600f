/*
 * Opens one of two password dialogs depending on whether a secret-room password exists.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.runtime.MutableState

private suspend fun checkSecretRoomPasswordPrompt(
    viewModel: ChatListViewModel,
    secretRoomPasswordPrompt: MutableState<Boolean>,
    passwordSettingPrompt: MutableState<Boolean>,
) {
    // Only one flag is set; the other is left unchanged.
    if (viewModel.hasSecretRoomPassword()) {
        secretRoomPasswordPrompt.value = true
    } else {
        passwordSettingPrompt.value = true
    }
}
