package com.solrafen.messenger.core.network

import com.solrafen.messenger.shared.CreateInviteRequest
import com.solrafen.messenger.shared.CreateInviteResponse
import com.solrafen.messenger.shared.DistributionQuoteResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * HTTP client for invites: fetches distribution quotes and creates invites.
 */
class InviteHttpClient(
    private val http: HttpClient,
    private val baseUrl: String
) {
    /**
     * Fetches the current distribution quote for [accountId].
     */
    suspend fun quote(accountId: String): DistributionQuoteResponse {
        // accountId goes into the path as given, so it must be a single path segment with no '/'.
        return http.get("$baseUrl/distribution/quote/$accountId").body()
    }

    /** Creates one invite, sending the cost the caller acknowledged. */
    suspend fun createInvite(inviterAccountId: String, acknowledgedCostMicroGene: Long = 0L): CreateInviteResponse {
        return http.post("$baseUrl/invites") {
            contentType(ContentType.Application.Json)
            setBody(CreateInviteRequest(inviterAccountId, acknowledgedCostMicroGene))
        }.body()
    }
}
