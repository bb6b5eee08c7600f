package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

class GamesScreenItemsDefault5(
    private val items: List<GameInfo>,
    private val selectedGameDelegate: MutableState<GameInfo?>
) : Lambda<Unit>(4), (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override operator fun invoke(p1: LazyGridItemScope, p2: Int, p3: Composer, p4: Int) {
        val item = items[p2]
        // The click lambda captures this item, so tapping the card stores exactly that game as
        // selected.
        GameCard(game = item, onClick = { selectedGameDelegate.value = item }, p3, 0)
    }
}
