/*
 * Keeps the phone linked to one paired PC and relays data both ways over a LocalBridgeClient.
 * pair() saves the pairing, replaces any earlier client and starts four coroutines in a
 * per-pairing scope: a one-shot conversation list sync, forwarding of new incoming messages,
 * handling of PC commands, and a periodic wallet push. Cancelling that scope, in pair() or
 * unpair(), stops all four together, while the outer scope lasts for the singleton's life.
 * tryAutoPair() rebuilds the link from storage only when no client exists yet.
 */
package com.solrafen.messenger.companion

import android.util.Log
import com.solrafen.messenger.bootstrap.MessagingFacade
import com.solrafen.messenger.core.messaging.ConversationRepository
import com.solrafen.messenger.core.storage.dao.WalletDao
import com.solrafen.messenger.shared.BridgeMessage
import com.solrafen.messenger.shared.ConversationInfo
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Phone side of the companion connection.
 * Once paired, connects to the PC over a LAN socket and relays conversations,
 * incoming messages and wallet state; handles commands sent from the PC.
 */
@Singleton
class CompanionBridge @Inject constructor(
    private val messaging: MessagingFacade,
    private val walletDao: WalletDao,
    private val convRepo: ConversationRepository,
    private val pairingStorage: PairingStorage,
) {

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings; this scope itself is
     * never cancelled here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var client: LocalBridgeClient? = null
    /**
     * Holds only the current pairing's coroutines and is replaced on every pair() call.
     */
    private var pairingScope: CoroutineScope? = null

    /** Saves the pairing and (re)connects to the PC it describes. */
    fun pair(pairing: BridgePairing) {
        // The save is launched, not awaited, so it may finish after the connection attempt has
        // started.
        scope.launch { pairingStorage.save(pairing) }
        Log.i(TAG, "pairing → ${pairing.ip}:${pairing.port}")
        pairingScope?.cancel()
        // The old client's disconnect runs on the outer scope, so it still completes after the old
        // pairing scope is cancelled.
        client?.let { old -> scope.launch { old.disconnect() } }
        val newClient = LocalBridgeClient(pairing)
        client = newClient
        // Adding a fresh SupervisorJob replaces the outer job in the context but keeps
        // Dispatchers.IO, so cancelling ps touches only this pairing's work.
        val ps = CoroutineScope(scope.coroutineContext + SupervisorJob()).also { pairingScope = it }
        newClient.connect()

        // Sync conversation list once
        ps.launch {
            // Waits 600 ms after connect() before the first send.
            delay(600)
            // first() takes a single snapshot, so later conversation changes are not resent; a
            // blank name falls back to the first 8 characters of the account id, and a blank
            // preview becomes null.
            val convs = convRepo.streamConversations().first().map { c ->
                ConversationInfo(
                    conversationId = c.id,
                    partnerName = c.peerDisplayName.ifBlank { c.peerAccountId.take(8) },
                    partnerAccountId = c.peerAccountId,
                    lastText = c.lastMessagePreview.takeIf { it.isNotBlank() },
                    lastTimestampMs = c.lastMessageAtMs,
                )
            }
            // A failed send is only logged; the list is never retried for this pairing.
            runCatching { newClient.send(BridgeMessage.ConversationListSync(convs)) }
                .onSuccess { Log.i(TAG, "synced ${convs.size} conversations") }
                .onFailure { Log.w(TAG, "conv sync failed: ${it.message}") }
        }

        // Forward incoming messages to PC
        ps.launch {
            // The timestamp is the phone's clock at forwarding time, not the message's own time.
            messaging.newIncomingMessages.collect { (convId, senderId, text) ->
                Log.d(TAG, "→ PC IncomingMsg conv=$convId")
                runCatching {
                    newClient.send(BridgeMessage.IncomingMsg(
                        conversationId = convId,
                        senderId = senderId,
                        text = text,
                        timestampMs = System.currentTimeMillis(),
                    ))
                }.onFailure { Log.w(TAG, "send IncomingMsg failed: ${it.message}") }
            }
        }

        // Incoming commands from PC
        ps.launch {
            newClient.incoming.collect { msg ->
                Log.d(TAG, "← PC msg=${msg::class.simpleName}")
                when (msg) {
                    is BridgeMessage.OutgoingMsg -> {
                        // The Result's failure becomes Ack(success = false) with the exception
                        // message; the Ack carries no conversation id.
                        val result = messaging.sendText(msg.conversationId, msg.text)
                        runCatching {
                            newClient.send(BridgeMessage.Ack(
                                success = result.isSuccess,
                                error = result.exceptionOrNull()?.message,
                            ))
                        }
                    }
                    is BridgeMessage.SendCoinRequest -> {
                        // requestId is echoed back so the PC can match the result to its request.
                        val result = messaging.sendCoin(msg.toAccountId, msg.amountMicroGene)
                        runCatching {
                            newClient.send(BridgeMessage.SendCoinResult(
                                requestId = msg.requestId,
                                success = result.isSuccess,
                                error = result.exceptionOrNull()?.message,
                            ))
                        }
                    }
                    is BridgeMessage.Ping -> runCatching { newClient.send(BridgeMessage.Pong) }
                    else -> Unit
                }
            }
        }

        // Push wallet state to PC every 10s
        ps.launch {
            while (true) {
                // A null wallet skips that round; recentEvents is always sent empty.
                walletDao.stream().first()?.let { w ->
                    runCatching {
                        newClient.send(BridgeMessage.WalletState(
                            balanceMicroGene = w.balanceMicroGene,
                            vaultBalanceMicroGene = w.vaultBalanceMicroGene,
                            totalEarnedMicroGene = w.totalEarnedMicroGene,
                            recentEvents = emptyList(),
                        ))
                    }.onFailure { Log.w(TAG, "wallet push failed: ${it.message}") }
                }
                // The loop ends only when ps is cancelled during this delay or a send.
                delay(10_000)
            }
        }
    }

    /** Disconnects from the PC and clears the saved pairing. */
    suspend fun unpair() {
        Log.i(TAG, "unpair")
        // Jobs are cancelled before the disconnect, so the collectors and the wallet loop no
        // longer send on the closing client.
        pairingScope?.cancel()
        pairingScope = null
        client?.disconnect()
        client = null
        pairingStorage.clear()
    }

    /** Reconnects from the saved pairing; returns false if there is none. */
    suspend fun tryAutoPair(): Boolean {
        // Returns true whenever a client object exists, without checking whether it is still
        // connected.
        if (client != null) return true
        // A null load means no saved pairing, giving false.
        val saved = pairingStorage.load() ?: return false
        Log.i(TAG, "auto-pair → ${saved.ip}:${saved.port}")
        pair(saved)
        return true
    }

    companion object {
        private const val TAG = "CompanionBridge"
    }
}
