package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.solrafen.messenger.core.storage.entities.MessageEntity

/**
 * Renders one lazy-list row: takes the item scope, index, composer and change flags, and draws the
 * message at that index as a MessageRow.
 */
internal class ChatRoomItemContent(
    private val items: List<MessageEntity>,
    private val isOpenRoom: Boolean,
    private val isSecret: Boolean,
    private val ownerAccountId: String,
    private val conversationId: String,
    private val viewModel: ChatRoomViewModel,
    private val messages: State<List<MessageEntity>>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(scope: LazyItemScope, idx: Int, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // The bits under mask 6 hold the scope's change state; when neither is set, the scope is
        // compared here (4 means changed, 2 unchanged).
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // The same is done for idx under mask 48 (32 means changed, 16 unchanged).
        if ((dirty and 48) == 0) {
            dirty = dirty or (if (composer.changed(idx)) 32 else 16)
        }
        // Output is reused only when scope and index are both reported unchanged (2 and 16), with
        // bit 128 set and bit 1 clear, and the composer allows skipping.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // Throws IndexOutOfBoundsException if idx is outside items.
        val msg = items.get(idx)
        // This group is closed after MessageRow; each start below needs its matching end on every
        // path.
        composer.startReplaceGroup(-1901387217)
        // The neighbour comes from messages, not items. If msg is not found, indexOf gives -1 and
        // getOrNull(-2) is null, so the message gets a header.
        val mIdx = messages.value.indexOf(msg)
        val prev = messages.value.getOrNull(mIdx - 1)
        // Consecutive messages from the same sender within a minute are grouped under one header.
        val grouped = prev != null && prev.isOutgoing == msg.isOutgoing && prev.senderAccountId == msg.senderAccountId && msg.timestampMs - prev.timestampMs < 60000L
        // With the same sender and direction, a gap of 59,999 ms hides the header, while 60,000 ms
        // shows it.
        val showHeader = !grouped
        val isMine = msg.isOutgoing
        // The sender name appears only in open rooms, only on incoming messages, and only on the
        // first message of a group.
        val showSender = if (isOpenRoom && !msg.isOutgoing) !grouped else false
        composer.startReplaceGroup(-476949895)
        // Each callback has its own group and is rebuilt only when viewModel or msg changes
        // instance. `or` is used rather than `||` so both checks always run.
        val invalidOpen = composer.changedInstance(viewModel) or composer.changedInstance(msg)
        var cachedOpen = composer.rememberedValue()
        // Composer.Empty means nothing has been remembered here yet, as on first composition.
        if (invalidOpen || cachedOpen == Composer.Empty) {
            val newOpen = MessageOpenAction(viewModel, msg)
            composer.updateRememberedValue(newOpen)
            cachedOpen = newOpen
        }
        val onOpen = cachedOpen as Function0<Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-476947107)
        val invalidDel = composer.changedInstance(viewModel) or composer.changedInstance(msg)
        var cachedDel = composer.rememberedValue()
        if (invalidDel || cachedDel == Composer.Empty) {
            val newDel: Function0<Unit> = { viewModel.deleteForEveryone(msg.id) }
            composer.updateRememberedValue(newDel)
            cachedDel = newDel
        }
        val onDel = cachedDel as Function0<Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-476944653)
        val invalidPin = composer.changedInstance(viewModel) or composer.changedInstance(msg)
        var cachedPin = composer.rememberedValue()
        if (invalidPin || cachedPin == Composer.Empty) {
            val newPin: Function0<Unit> = { viewModel.pinMessage(msg) }
            composer.updateRememberedValue(newPin)
            cachedPin = newPin
        }
        val onPin = cachedPin as Function0<Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-476942445)
        val invalidReply = composer.changedInstance(viewModel) or composer.changedInstance(msg)
        var cachedReply = composer.rememberedValue()
        if (invalidReply || cachedReply == Composer.Empty) {
            val newReply: Function0<Unit> = { viewModel.setReplyTo(msg) }
            composer.updateRememberedValue(newReply)
            cachedReply = newReply
        }
        val onReply = cachedReply as Function0<Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-476940153)
        val invalidFwd = composer.changedInstance(viewModel) or composer.changedInstance(msg)
        var cachedFwd = composer.rememberedValue()
        if (invalidFwd || cachedFwd == Composer.Empty) {
            // Forwarding only stores the body in pendingForwardBody; nothing is sent here.
            val newFwd: Function0<Unit> = { viewModel.pendingForwardBody.value = msg.body }
            composer.updateRememberedValue(newFwd)
            cachedFwd = newFwd
        }
        val onFwd = cachedFwd as Function0<Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-476937354)
        val invalidStar = composer.changedInstance(viewModel) or composer.changedInstance(msg)
        var cachedStar = composer.rememberedValue()
        if (invalidStar || cachedStar == Composer.Empty) {
            val newStar: Function0<Unit> = { viewModel.toggleStar(msg.id) }
            composer.updateRememberedValue(newStar)
            cachedStar = newStar
        }
        val onStar = cachedStar as Function0<Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-476935039)
        val invalidReact = composer.changedInstance(viewModel) or composer.changedInstance(msg)
        var cachedReact = composer.rememberedValue()
        if (invalidReact || cachedReact == Composer.Empty) {
            // React and vote take a value from MessageRow, so they are Function1 rather than
            // Function0.
            val newReact: Function1<String, Unit> = { emoji -> viewModel.react(msg.id, emoji) }
            composer.updateRememberedValue(newReact)
            cachedReact = newReact
        }
        val onReact = cachedReact as Function1<String, Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-476932229)
        val invalidAccept = composer.changedInstance(viewModel) or composer.changedInstance(msg)
        var cachedAccept = composer.rememberedValue()
        if (invalidAccept || cachedAccept == Composer.Empty) {
            val newAccept: Function0<Unit> = { viewModel.acceptFileOffer(msg.id) }
            composer.updateRememberedValue(newAccept)
            cachedAccept = newAccept
        }
        val onAcceptFile = cachedAccept as Function0<Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-476929664)
        val invalidVote = composer.changedInstance(viewModel) or composer.changedInstance(msg)
        var cachedVote = composer.rememberedValue()
        if (invalidVote || cachedVote == Composer.Empty) {
            val newVote: Function1<Int, Unit> = { option ->
                viewModel.votePoll(
                    msg.id,
                    option
                )
            }
            composer.updateRememberedValue(newVote)
            cachedVote = newVote
        }
        val onVote = cachedVote as Function1<Int, Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-476926906)
        val invalidTrans = composer.changedInstance(viewModel) or composer.changedInstance(msg)
        var cachedTrans = composer.rememberedValue()
        if (invalidTrans || cachedTrans == Composer.Empty) {
            val newTrans: Function0<Unit> = {
                viewModel.translateMessage(
                    msg.id,
                    msg.body
                )
            }
            composer.updateRememberedValue(newTrans)
            cachedTrans = newTrans
        }
        val onTrans = cachedTrans as Function0<Unit>
        composer.endReplaceGroup()
        // The three trailing zeros pass no change or default information, so MessageRow checks
        // every argument itself.
        MessageRow(
            message = msg,
            showTimestamp = showHeader,
            isMine = isMine,
            isOpenRoom = isOpenRoom,
            isSecretRoom = isSecret,
            viewerAccountId = ownerAccountId,
            showSenderHeader = showSender,
            roomIdForMedia = conversationId,
            onOpenMedia = onOpen,
            onDelete = onDel,
            onPin = onPin,
            onReply = onReply,
            onForward = onFwd,
            onToggleStar = onStar,
            onReact = onReact,
            onAcceptFile = onAcceptFile,
            onVote = onVote,
            onTranslate = onTrans,
            composer,
            0,
            0,
            0
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
