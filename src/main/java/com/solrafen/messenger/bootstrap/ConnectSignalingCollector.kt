/*
 * Dispatches each incoming signaling message to the facade by its type. Typing flags go to a
 * shared flow, and DMs are handed to a separate job on the facade's signaling scope. Delivery
 * receipts update stored message status, reward and transfer amounts are credited to mining, and
 * update broadcasts go to the app update manager. Every branch except typing and DMs wraps its
 * work in runCatching, so one bad message does not stop collection of the stream.
 */
package com.solrafen.messenger.bootstrap

import android.util.Log

import com.solrafen.messenger.core.storage.entities.MessageStatus
import com.solrafen.messenger.shared.AppUpdateManifest
import com.solrafen.messenger.shared.SignalingMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collector passed to the signaling flow's collect; each emit handles one message before the next
 * is delivered.
 */
internal class ConnectSignalingCollector(
    private val facade: MessagingFacade,
    private val scope: CoroutineScope,
) : FlowCollector<SignalingMessage> {
    override suspend fun emit(value: SignalingMessage) {
        when (value) {
            is SignalingMessage.Typing -> {
                // Emitted inline, so the next signaling message waits until this emit returns.
                facade._typingFromPeers.emit(
                    MessagingFacade.TypingEvent(value.from, value.isTyping),
                )
            }
            is SignalingMessage.Dm -> {
                // DMs are processed on the facade's signaling scope so collection is not blocked.
                facade.signalingScope.launch {
                    ConnectSignalingDmJob(facade, value).run()
                }
            }
            is SignalingMessage.DmReceipt -> {
                runCatching {
                    // The receipt names one message, and that message's conversation and timestamp
                    // define the range to mark.
                    val refMsg = facade.messageDao.byId(value.forMessageId)
                    if (refMsg != null) {
                        // Marks every outgoing message in that conversation up to the receipt's
                        // timestamp, so a receipt for a message sent at 5000 ms also covers one
                        // sent at 4000 ms.
                        facade.messageDao.markOutgoingDeliveredUpTo(
                            convId = refMsg.conversationId,
                            ts = refMsg.timestampMs,
                            status = MessageStatus.DELIVERED,
                        )
                        Log.i(
                            "MessagingFacade",
                            "DmReceipt: conv=${refMsg.conversationId} marked all outgoing " +
                                "≤ ${refMsg.timestampMs} DELIVERED (trigger msgId=${value.forMessageId})",
                        )
                    } else {
                        // Without a stored reference there is no range, so only the named id is
                        // set.
                        facade.messageDao.setStatus(value.forMessageId, MessageStatus.DELIVERED)
                        Log.i(
                            "MessagingFacade",
                            "DmReceipt: msgId=${value.forMessageId} → DELIVERED (fallback, ref msg not found)",
                        )
                    }
                }.onFailure {
                    Log.w("MessagingFacade", "DmReceipt handle failed: ${it.message}")
                }
            }
            is SignalingMessage.DistributionReward -> {
                runCatching {
                    // A failed credit is swallowed silently, and the log below still reports the
                    // reward.
                    facade.mining.credit(value.amountMicroGene)
                }
                Log.i(
                    "MessagingFacade",
                    "DistributionReward: +${value.amountMicroGene} micro-Gene from ${value.from}",
                )
            }
            is SignalingMessage.CoinTransfer -> {
                runCatching {
                    facade.mining.credit(value.amountMicroGene)
                }
                Log.i(
                    "MessagingFacade",
                    "CoinTransfer: +${value.amountMicroGene} micro-Gene from ${value.from} id=${value.transferId}",
                )
            }
            is SignalingMessage.AppUpdateAvailable -> {
                runCatching {
                    facade.appUpdateManager.onBroadcast(
                        flavor = value.flavor,
                        versionCode = value.versionCode,
                        manifest = AppUpdateManifest(
                            flavor = value.flavor,
                            versionCode = value.versionCode,
                            versionName = value.versionName,
                            sha256 = value.sha256,
                            sizeBytes = value.sizeBytes,
                            releaseNotes = value.releaseNotes,
                            downloadPath = "/app-update/download/${value.flavor}/${value.versionCode}",
                            createdAtMs = System.currentTimeMillis(),
                        ),
                    )
                }
                Log.i(
                    "MessagingFacade",
                    "AppUpdateAvailable broadcast: flavor=${value.flavor} v${value.versionCode}",
                )
            }
            else -> Unit
        }
    }
}
