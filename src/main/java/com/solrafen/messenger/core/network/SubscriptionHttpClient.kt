package com.solrafen.messenger.core.network

import com.solrafen.messenger.shared.PricingResponse
import com.solrafen.messenger.shared.ShopItem
import com.solrafen.messenger.shared.ShopPurchaseRequest
import com.solrafen.messenger.shared.ShopPurchaseResponse
import com.solrafen.messenger.shared.SubscriptionAddressesResponse
import com.solrafen.messenger.shared.SubscriptionInitiateRequest
import com.solrafen.messenger.shared.SubscriptionInitiateResponse
import com.solrafen.messenger.shared.SubscriptionStatusResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.text.Charsets

/**
 * Thin Ktor client for the subscription and shop routes of the backend.
 *
 * Centralizes URL construction, content type, and signed header injection so call sites are
 * simple one-liners.
 *
 * @param http        Configured Ktor [HttpClient].
 * @param baseUrl     Backend base URL, e.g. "https://api.example.com". No trailing slash.
 * @param signer      Optional signer used to build the X-Signature header on shop purchase calls.
 *                    When absent, an empty signature is sent.
 */
class SubscriptionHttpClient(
    private val http: HttpClient,
    private val baseUrl: String,
    private val signer: (suspend (accountId: String, message: ByteArray) -> String?)? = null
) {

    // ── Subscription status (unsigned) ────────────────────────────────────────

    suspend fun status(accountId: String): SubscriptionStatusResponse =
        http.get("$baseUrl/subscription/status/$accountId").body()

    // ── Billing addresses (unsigned) ──────────────────────────────────────────

    suspend fun addresses(): SubscriptionAddressesResponse =
        http.get("$baseUrl/subscription/addresses").body()

    // ── Subscription initiate (unsigned) ──────────────────────────────────────

    suspend fun initiate(accountId: String): SubscriptionInitiateResponse =
        http.post("$baseUrl/subscription/initiate") {
            // The JSON content type lets the client's serializer encode the request object as the
            // body.
            contentType(ContentType.Application.Json)
            setBody(SubscriptionInitiateRequest(accountId))
        }.body()

    // ── Pricing (unsigned) ────────────────────────────────────────────────────

    suspend fun pricing(): PricingResponse =
        http.get("$baseUrl/pricing").body()

    // ── Shop items (unsigned) ─────────────────────────────────────────────────

    suspend fun shopItems(): List<ShopItem> =
        http.get("$baseUrl/shop/items").body()

    // ── Shop purchase (signed) ────────────────────────────────────────────────

    /**
     * Submit a signed shop purchase. Signs `"${accountId}:${timestamp}"` via [signer] and sends
     * the account id, timestamp and signature as headers alongside the JSON request body.
     */
    suspend fun shopPurchase(req: ShopPurchaseRequest): ShopPurchaseResponse {
        // Read the clock once, because the signed message and the X-Timestamp header must carry
        // the identical millisecond string.
        val ts = System.currentTimeMillis().toString()
        // For example, account "a1" at timestamp "1234" signs the UTF-8 bytes of "a1:1234".
        val message = "${req.accountId}:$ts".toByteArray(Charsets.UTF_8)
        // A missing signer, or one that returns null, sends an empty X-Signature rather than
        // omitting the header. Only the account id and timestamp are signed; the JSON body is not.
        val signature = signer?.invoke(req.accountId, message).orEmpty()
        return http.post("$baseUrl/shop/purchase") {
            contentType(ContentType.Application.Json)
            // This header repeats the account id from the signed message, taken from the same
            // request object that forms the body.
            header("X-Account-Id", req.accountId)
            header("X-Timestamp", ts)
            header("X-Signature", signature)
            setBody(req)
        }.body()
    }
}
