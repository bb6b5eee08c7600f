/*
 * Adapts an item-based span lambda to the lazy grid's index-based span callback. The items list
 * must be the one the grid was built from, or indexes and items will not line up.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GameGridItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Converts the index to its item before calling span, so span sees items rather than positions.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
