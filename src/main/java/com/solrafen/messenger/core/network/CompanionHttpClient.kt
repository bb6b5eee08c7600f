package com.solrafen.messenger.core.network

import com.solrafen.messenger.shared.LinkCompanionRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * HTTP client for linking a companion device to an account.
 */
class CompanionHttpClient(
    private val http: HttpClient,
    private val baseUrl: String
) {
    /** Posts a [LinkCompanionRequest] built from [accountId] and [token]. */
    suspend fun link(accountId: String, token: String) {
        // The response is not read, so callers get no result back. The JSON content type tells the
        // serializer how to encode the request object.
        http.post("$baseUrl/companion/link") {
            contentType(ContentType.Application.Json)
            setBody(LinkCompanionRequest(accountId, token))
        }
    }
}
