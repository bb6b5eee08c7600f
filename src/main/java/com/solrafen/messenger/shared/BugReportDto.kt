/*
 * Holds one bug report's fields as a kotlinx-serializable value, including its vote count, status
 * and creation time in milliseconds.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * The two nullable fields default to null, so serialized input may leave them out.
 */
@Serializable
data class BugReportDto(
    val id: String,
    val title: String,
    val description: String,
    val imagePath: String? = null,
    val authorAccountId: String,
    val voteCount: Int,
    val githubIssueUrl: String? = null,
    val status: String,
    val createdAtMs: Long,
)
