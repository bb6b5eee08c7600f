/*
 * Defers to the view model's getFileInfo for one fixed uri.
 */
package com.solrafen.messenger.ui.screens

import android.net.Uri

internal class OfferFileInfoTask(private val viewModel: ChatRoomViewModel, private val uri: Uri) {
    suspend fun run() = viewModel.getFileInfo(uri)
}
