/*
 * Maps each contact emitted by source to its trust level, emitting 0 for a null contact, one value
 * per upstream item.
 */
package com.solrafen.messenger.ui.screens

import com.solrafen.messenger.core.storage.entities.ContactEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrustLevelFlow(private val source: Flow<ContactEntity?>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect { collector.emit(it?.trustLevel ?: 0) }
    }
}
