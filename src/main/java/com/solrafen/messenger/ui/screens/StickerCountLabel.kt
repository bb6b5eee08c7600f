/*
 * A composable label showing the sticker heading followed by the custom sticker count in
 * parentheses. An empty list shows (0).
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.solrafen.messenger.core.storage.entities.StickerEntity

internal class StickerCountLabel(
    private val customStickers: List<StickerEntity>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("스티커 (" + customStickers.size + ")")
    }
}
