/*
 * A thin Ktor wrapper for the per-account BTC endpoints under baseUrl. One call posts an address
 * as JSON, and the other reads back a status object for the account.
 */
package com.solrafen.messenger.core.network

import com.solrafen.messenger.shared.BtcStatusResponse
import com.solrafen.messenger.shared.SetBtcAddressRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class BtcHttpClient(private val http: HttpClient, private val baseUrl: String) {

    suspend fun setAddress(accountId: String, btcAddress: String) {
        // The account id appears both in the URL path and in the request body.
        http.post("$baseUrl/master/$accountId/btc-address") {
            contentType(ContentType.Application.Json)
            setBody(SetBtcAddressRequest(accountId, btcAddress))
        }
    }

    /**
     * The JSON response is deserialized into BtcStatusResponse through the client's body() call.
     */
    suspend fun status(accountId: String): BtcStatusResponse =
        http.get("$baseUrl/master/$accountId/btc-status").body()
}
