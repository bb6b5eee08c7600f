package com.solrafen.messenger.ui.screens

import kotlin.jvm.internal.Lambda

object GamesScreenItemsDefault1 : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null, whatever the item.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
