package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solrafen.messenger.core.storage.entities.WalletEntity
import com.solrafen.messenger.shared.BegCoinDto

/**
 * Holds each state with its type erased so this one class can be the lazy list's content lambda;
 * invoke restores the concrete types.
 */
internal class WalletScreenLazyListLambda(
    private val viewModel: WalletViewModel,
    private val state: State<*>,
    private val otherState: State<*>,
    private val mutableStateA: MutableState<*>,
    private val mutableStateB: MutableState<*>,
    private val mutableStateC: MutableState<*>,
    private val mutableStateD: MutableState<*>,
    private val mutableStateE: MutableState<*>,
    private val stateF: State<*>,
    private val stateG: State<*>,
    private val stateH: State<*>,
) : Function1<LazyListScope, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyListScope: LazyListScope) {
        // These casts are unchecked: a state of the wrong value type passes here unnoticed and
        // fails only where its value is read.
        buildWalletLazyList(
            viewModel = viewModel,
            state = state as State<WalletEntity?>,
            otherState = otherState as State<Int>,
            mutableStateA = mutableStateA as MutableState<Boolean>,
            mutableStateB = mutableStateB as MutableState<Int>,
            mutableStateC = mutableStateC as MutableState<String>,
            mutableStateD = mutableStateD as MutableState<Boolean>,
            mutableStateE = mutableStateE as MutableState<Pair<String, Boolean>?>,
            stateF = stateF as State<BegCoinDto?>,
            stateG = stateG as State<Boolean>,
            stateH = stateH as State<Pair<String, Boolean>?>,
            lazyListScope = lazyListScope,
        )
    }
}
