/*
 * Defers to the view model's readFileAsBase64 for one fixed uri.
 */
package com.solrafen.messenger.ui.screens

import android.net.Uri

internal class SendFileReadTask(private val viewModel: ChatRoomViewModel, private val uri: Uri) {
    suspend fun run() = viewModel.readFileAsBase64(uri)
}
