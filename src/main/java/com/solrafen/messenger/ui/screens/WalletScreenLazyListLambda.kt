/*
 * Adapts wallet-screen state to a LazyListScope builder. An instance is passed wherever a
 * (LazyListScope) -> Unit lambda is expected. Each invocation casts the stored states back to
 * concrete types and forwards them, together with the scope, to buildWalletLazyList.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solrafen.messenger.core.storage.entities.WalletEntity
import com.solrafen.messenger.shared.BegCoinDto

/**
 * The fields are star-projected, so construction accepts any State; the types actually required
 * are the ones named in the casts in invoke.
 */
internal class WalletScreenLazyListLambda(
    private val viewModel: WalletViewModel,
    private val wallet: State<*>,
    private val pendingBegs: State<*>,
    private val showReceive: MutableState<*>,
    private val dialog: MutableState<*>,
    private val amountText: MutableState<*>,
    private val showSend: MutableState<*>,
    private val transferResult: MutableState<*>,
    private val begInApproval: State<*>,
    private val isMaster: State<*>,
    private val reconnectResult: State<*>,
) : (LazyListScope) -> Unit {
    /**
     * Generic types are erased, so these casts don't check the value types; a mismatched State
     * shows up only later, when its value is read as the expected type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyListScope: LazyListScope) {
        buildWalletLazyList(
            viewModel = viewModel,
            wallet = wallet as State<WalletEntity?>,
            pendingBegs = pendingBegs as State<Int>,
            showReceive = showReceive as MutableState<Boolean>,
            dialog = dialog as MutableState<Int>,
            amountText = amountText as MutableState<String>,
            showSend = showSend as MutableState<Boolean>,
            transferResult = transferResult as MutableState<Pair<String, Boolean>?>,
            begInApproval = begInApproval as State<BegCoinDto?>,
            isMaster = isMaster as State<Boolean>,
            reconnectResult = reconnectResult as State<Pair<String, Boolean>?>,
            lazyListScope = lazyListScope,
        )
    }
}
