package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * Response body describing a queued app update download ticket.
 */
@Serializable
data class DownloadQueueResponse(
    val ticketId: String,              // Queue ticket identifier
    val position: Int,                 // Position in the download queue
    val totalWaiting: Int,             // Total tickets waiting
    val status: String,                // Ticket status
    val estimatedWaitSec: Int = 0      // Estimated wait time in seconds
)
