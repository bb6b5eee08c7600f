package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.solrafen.messenger.core.storage.entities.StickerEntity

/**
 * Label showing how many custom stickers there are. The list is fixed per instance, so a new list
 * needs a new label.
 */
internal class StickerCountLabel(
    private val customStickers: List<StickerEntity>
) : Function3<RowScope, Composer, Int, Unit> {
    override operator fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // Skips only when the flags under mask 17 equal 16 and the composer allows skipping.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-691153721, changed, -1, "com.solrafen.messenger.ui.screens.EmoticonPanel.<anonymous>.<anonymous>.<anonymous> (ChatRoomScreen.kt:1404)")
        }
        // With three stickers this reads "스티커 (3)"; an empty list shows 0.
        Text("스티커 (" + customStickers.size + ")")
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
