/*
 * Serializable payload with a report's title, description and author account id.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class CreateReportRequest(
    val title: String,
    val description: String,
    val authorAccountId: String,
)
