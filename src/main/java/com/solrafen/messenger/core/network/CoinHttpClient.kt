/*
 * Wraps Ktor calls for coin transfers and beg-coin requests. Transfers and beg requests are posted
 * as JSON, while the master endpoints list beg requests and approve one by its id.
 */
package com.solrafen.messenger.core.network

import com.solrafen.messenger.shared.BegCoinDto
import com.solrafen.messenger.shared.BegCoinRequest
import com.solrafen.messenger.shared.CoinTransferRequest
import com.solrafen.messenger.shared.CoinTransferResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class CoinHttpClient(private val http: HttpClient, private val baseUrl: String) {

    suspend fun transfer(req: CoinTransferRequest): CoinTransferResponse =
        http.post("$baseUrl/coin-transfer") {
            // Two statements share this line. The JSON content type is set so that the serialized
            // request goes out as JSON.
            contentType(ContentType.Application.Json); setBody(req)
        }.body()

    /**
     * Unlike transfer, this call does not read the response.
     */
    suspend fun begCoin(req: BegCoinRequest) {
        http.post("$baseUrl/beg-coin") {
            contentType(ContentType.Application.Json); setBody(req)
        }
    }

    suspend fun listBegRequests(): List<BegCoinDto> =
        http.get("$baseUrl/master/beg-list").body()

    suspend fun approveBegRequest(id: Long, actualAmountMicroGene: Long) {
        // The id and the approved amount travel only as query parameters. The call sends no body
        // and does not read the response.
        http.post("$baseUrl/master/beg-approve?id=$id&actualAmount=$actualAmountMicroGene")
    }
}
