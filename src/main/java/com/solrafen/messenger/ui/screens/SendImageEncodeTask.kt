package com.solrafen.messenger.ui.screens

import android.net.Uri

internal class SendImageEncodeTask(private val viewModel: ChatRoomViewModel, private val uri: Uri) {
    /**
     * The explicit String? type requires compressToBase64 to keep returning a String?.
     */
    suspend fun run(): String? = viewModel.compressToBase64(uri)
}
