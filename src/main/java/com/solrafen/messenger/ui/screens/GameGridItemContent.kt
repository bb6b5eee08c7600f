/*
 * Draws one lazy-grid cell: looks up the game at the grid index and shows its card, whose tap
 * writes that game into the shared selectedGame state.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class GameGridItemContent(
    private val items: List<GameInfo>,
    private val selectedGame: MutableState<GameInfo?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // The click lambda captures this item, so tapping the card stores exactly that game as
        // selected.
        GameCard(game = item, onClick = { selectedGame.value = item })
    }
}
