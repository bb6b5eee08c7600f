package com.solrafen.messenger.ui.screens

import kotlin.jvm.internal.Lambda

class GamesScreenItemsDefault4(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Resolves the content type of the item at index it; out-of-range indexes throw.
     */
    override operator fun invoke(it: Int): Any? = contentType(items[it])
}
