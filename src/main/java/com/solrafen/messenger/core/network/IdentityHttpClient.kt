package com.solrafen.messenger.core.network

import com.solrafen.messenger.shared.AccountLookupResponse
import com.solrafen.messenger.shared.CreateOpenRoomRequest
import com.solrafen.messenger.shared.JoinOpenRoomResponse
import com.solrafen.messenger.shared.OpenRoom
import com.solrafen.messenger.shared.OpenRoomBroadcastList
import com.solrafen.messenger.shared.OpenRoomBroadcastMessage
import com.solrafen.messenger.shared.OpenRoomBroadcastUpload
import com.solrafen.messenger.shared.ReconnectParentRequest
import com.solrafen.messenger.shared.RegisterAccountRequest
import com.solrafen.messenger.shared.RegisterAccountResponse
import com.solrafen.messenger.shared.SetRegLockRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

/**
 * Thin HTTP client over the server's identity and open-room REST endpoints.
 */
class IdentityHttpClient(
    private val http: HttpClient,
    private val baseUrl: String,
) {
    suspend fun register(req: RegisterAccountRequest): RegisterAccountResponse =
        http.post("$baseUrl/identity/register") {
            // The JSON content type tells setBody to serialize the request object as JSON.
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body()

    /**
     * The response body is not read; the call returns nothing.
     */
    suspend fun reconnectParent(req: ReconnectParentRequest) {
        http.post("$baseUrl/identity/reconnect") {
            contentType(ContentType.Application.Json)
            setBody(req)
        }
    }

    suspend fun lookup(accountId: String): AccountLookupResponse? {
        val response = http.get("$baseUrl/identity/$accountId")
        // Only a 404 maps to null; every other status is handed to body() for deserialization.
        return if (response.status == HttpStatusCode.NotFound) null
        else response.body()
    }

    /** Public key the server signs sender certs with, as returned text. */
    suspend fun fetchSenderCertPublicKey(): String =
        http.get("$baseUrl/sender-cert-pubkey").bodyAsText()

    /** Trust root public key, as returned text. */
    suspend fun fetchTrustRootPublicKey(): String =
        http.get("$baseUrl/trust-root-pubkey").bodyAsText()

    /** Register the FCM token for this account. */
    suspend fun registerFcmToken(accountId: String, token: String) {
        // Escape the token so it cannot break out of the JSON string.
        val escaped = token.replace("\\", "\\\\").replace("\"", "\\\"")
        http.put("$baseUrl/identity/$accountId/fcm-token") {
            contentType(ContentType.Application.Json)
            // The body is a prebuilt string, so it goes out as-is rather than through the
            // serializer. The escaping above keeps backslashes and quotes in the token from ending
            // the JSON string.
            setBody("""{"token":"$escaped"}""")
        }
    }

    /** Set the PIN reg-lock hash on this account. */
    suspend fun setRegLock(accountId: String, pinHash: String?) {
        http.put("$baseUrl/identity/{accountId}/reg-lock".replace("{accountId}", accountId)) {
            contentType(ContentType.Application.Json)
            setBody(SetRegLockRequest(pinHash))
        }
    }

    /**
     * DEV: fetch a pairing invite sentence from the server's
     * `/admin/issue-invite`. Returns null on any failure.
     */
    suspend fun fetchDevInvite(): String? = runCatching {
        val body = http.get("$baseUrl/admin/issue-invite") {
        }.bodyAsText()
        // Pull the "sentence" field out of the JSON response with a regex.
        val m = Regex("\"sentence\"\\s*:\\s*\"([^\"]+)\"").find(body)
        // Returns the first "sentence" match, or null when none is found; the pattern needs at
        // least one character, so an empty sentence also gives null. runCatching turns a failed
        // request into null as well.
        m?.groupValues?.get(1)
    }.getOrNull()

    data class DevPeer(val accountId: String, val routingToken: String, val isMaster: Boolean)

    /** DEV: list the accounts the server has registered. */
    suspend fun listDevPeers(): List<DevPeer> {
        val body = http.get("$baseUrl/dev/peers") {}.bodyAsText()
        // Pull each accountId / routingToken / isMaster entry with a regex.
        val itemRe = Regex("\\\"accountId\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"\\s*,\\s*\\\"routingToken\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"\\s*,\\s*\\\"isMaster\\\"\\s*:\\s*(true|false)")
        // An entry is picked up only when the three fields appear in exactly this order, with only
        // whitespace around the colons and commas. Entries in any other order are not returned.
        return itemRe.findAll(body).map {
            DevPeer(
                accountId = it.groupValues[1],
                routingToken = it.groupValues[2],
                isMaster = it.groupValues[3] == "true",
            )
        }.toList()
    }

    // ── Open Rooms ───────────────────────────────────────────────────

    suspend fun listOpenRooms(): List<OpenRoom> =
        http.get("$baseUrl/api/open-rooms") {}.body()

    suspend fun createOpenRoom(req: CreateOpenRoomRequest): OpenRoom =
        http.post("$baseUrl/api/open-rooms") {
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body()

    /**
     * The account goes in the query string, and the request has no body.
     */
    suspend fun joinOpenRoom(roomId: String, accountId: String): JoinOpenRoomResponse =
        http.post("$baseUrl/api/open-rooms/{id}/join".replace("{id}", roomId) +
                "?accountId=$accountId") {}.body()

    suspend fun postOpenRoomMessage(
        roomId: String,
        payload: String,
        timestampMs: Long,
    ): OpenRoomBroadcastMessage =
        http.post("$baseUrl/api/open-rooms/$roomId/messages") {
            contentType(ContentType.Application.Json)
            setBody(OpenRoomBroadcastUpload(payload, timestampMs))
        }.body()

    suspend fun fetchOpenRoomMessages(
        roomId: String,
        sinceId: Long,
    ): List<OpenRoomBroadcastMessage> {
        val wrap: OpenRoomBroadcastList =
            http.get("$baseUrl/api/open-rooms/$roomId/messages?since=$sinceId") {}.body()
        // Only the messages list is returned; the wrapper object is discarded.
        return wrap.messages
    }
}
