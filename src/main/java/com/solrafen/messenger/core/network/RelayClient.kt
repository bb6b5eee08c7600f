/*
 * Pushes, pulls and acknowledges relay envelopes over HTTP, each request keyed by a routing token
 * in the path. push reads the token from the upload itself, while pull and ack take it as an
 * argument.
 */
package com.solrafen.messenger.core.network

import com.solrafen.messenger.shared.RelayEnvelope
import com.solrafen.messenger.shared.RelayEnvelopeUpload
import com.solrafen.messenger.shared.RelayPullResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Thin HTTP client for the relay: pushes, pulls and acknowledges envelopes
 * addressed by routing token.
 */
class RelayClient(
    private val http: HttpClient,
    private val baseUrl: String
) {
    suspend fun push(req: RelayEnvelopeUpload) {
        // The path token is the upload's own recipient token, so path and body always name the
        // same recipient.
        http.post("$baseUrl/relay/${req.recipientRoutingToken}") {
            contentType(ContentType.Application.Json)
            setBody(req)
        }
    }

    suspend fun pull(routingToken: String): List<RelayEnvelope> {
        // Callers get only the envelope list, not the response wrapper.
        return http.get("$baseUrl/relay/$routingToken").body<RelayPullResponse>().envelopes
    }

    suspend fun ack(routingToken: String, envelopeId: String) {
        // No body is sent; token and envelope id are both in the path.
        http.post("$baseUrl/relay/$routingToken/$envelopeId/ack")
    }
}
