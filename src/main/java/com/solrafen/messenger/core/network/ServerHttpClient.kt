/*
 * Builds Ktor HttpClients on the OkHttp engine, with JSON decoding, WebSocket support and a
 * response check that decides which statuses throw. Each create() call returns a new client.
 */
package com.solrafen.messenger.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * The one HTTP client every server client shares (SignalingClient's WebSocket too).
 *
 * Error policy: 1xx (the WebSocket upgrade) and 2xx pass; a 404, and a 403 answering a GET, reach
 * the caller as responses (lookups and the update download read them); anything else throws with
 * the status code in the message, which is what BootstrapManager looks for ("403", "423").
 */
object ServerHttpClient {
    fun create(): HttpClient = HttpClient(OkHttp) {
        // ignoreUnknownKeys lets replies carry fields the data classes lack without failing
        // decoding.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(WebSockets)
        HttpResponseValidator {
            validateResponse { response ->
                val code = response.status.value
                // Example: a 403 on a GET returns normally, but a 403 on a POST throws "HTTP 403
                // Forbidden".
                val readByCaller = code == 404 || (code == 403 && response.call.request.method == HttpMethod.Get)
                // 100..299 lets 1xx and 2xx through; any 3xx that reaches this check throws as
                // well.
                if (code !in 100..299 && !readByCaller) {
                    throw IllegalStateException("HTTP $code ${response.status.description}")
                }
            }
        }
    }
}
