/*
 * Adapts an item-based key lambda to an index lookup, so each grid cell's key comes from its item.
 */
package com.solrafen.messenger.ui.screens

class GameGridItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Maps a grid index to the key of that item; an out-of-range index throws.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
