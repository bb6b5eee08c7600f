package com.solrafen.messenger.ui.screens

import kotlin.jvm.internal.Lambda

class GamesScreenItemsDefault2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Lambda<Any>(1), (Int) -> Any {
    /**
     * Maps a grid index to the key of that item; an out-of-range index throws.
     */
    override operator fun invoke(it: Int): Any = key(items[it])
}
