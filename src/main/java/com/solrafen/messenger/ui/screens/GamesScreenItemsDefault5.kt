package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class GamesScreenItemsDefault5(
    private val items: List<GameInfo>,
    private val selectedGameDelegate: MutableState<GameInfo?>
) {
    @Composable
    operator fun invoke(p1: LazyGridItemScope, p2: Int) {
        val item = items[p2]
        // The click lambda captures this item, so tapping the card stores exactly that game as
        // selected.
        GameCard(game = item, onClick = { selectedGameDelegate.value = item })
    }
}
