/*
 * Defines the closed set of messages a client and server exchange, each marked @Serializable so
 * kotlinx.serialization can encode and decode every subclass. All variants expose sender and
 * recipient ids through the abstract from and to. Because the class is sealed, a when over
 * SignalingMessage can cover every variant without an else branch. Properties with defaults may be
 * absent from incoming data, and the default then fills them in.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * WebRTC call signaling plus direct-message, coin and app update messages.
 */
@Serializable
sealed class SignalingMessage {
    /**
     * Every variant overrides from and to as constructor properties, so routing code can read them
     * without knowing the variant.
     */
    abstract val from: String
    abstract val to: String

    /**
     * The callType default of "audio" applies whenever the sender leaves the field out.
     */
    @Serializable
    data class Offer(
        override val from: String,
        override val to: String,
        val sdp: String,
        val callType: String = "audio"
    ) : SignalingMessage()

    @Serializable
    data class Answer(
        override val from: String,
        override val to: String,
        val sdp: String,
        val callType: String = "audio"
    ) : SignalingMessage()

    @Serializable
    data class IceCandidate(
        override val from: String,
        override val to: String,
        val sdpMid: String,
        val sdpMLineIndex: Int,
        val candidate: String
    ) : SignalingMessage()

    @Serializable
    data class Hangup(
        override val from: String,
        override val to: String
    ) : SignalingMessage()

    @Serializable
    data class Typing(
        override val from: String,
        override val to: String,
        val isTyping: Boolean
    ) : SignalingMessage()

    /**
     * The messageId is what a DmReceipt names in forMessageId.
     */
    @Serializable
    data class Dm(
        override val from: String,
        override val to: String,
        val ciphertext: String,
        val ciphertextType: Int,
        val timestampMs: Long,
        val messageId: String
    ) : SignalingMessage()

    /**
     * The receipt carries only the id and no content or timestamp.
     */
    @Serializable
    data class DmReceipt(
        override val from: String,
        override val to: String,
        val forMessageId: String
    ) : SignalingMessage()

    /** A coin transfer between users. */
    @Serializable
    data class CoinTransfer(
        override val from: String,
        override val to: String,
        val amountMicroGene: Long,
        val transferId: String
    ) : SignalingMessage()

    /** Reward for a distribution. */
    @Serializable
    data class DistributionReward(
        override val from: String,
        override val to: String,
        val amountMicroGene: Long = 2_000_000L
    ) : SignalingMessage()

    /**
     * A new app release is available. By default it comes from the server
     * and is addressed to every client (`to = "*"`).
     */
    @Serializable
    data class AppUpdateAvailable(
        override val from: String = "server",
        override val to: String = "*",
        val flavor: String,
        val versionCode: Int,
        val versionName: String,
        val sha256: String,
        val sizeBytes: Long,
        val releaseNotes: String? = null
    ) : SignalingMessage()
}
