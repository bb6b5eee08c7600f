package com.solrafen.messenger.core.network

import com.solrafen.messenger.shared.PreKeyBundleResponse
import com.solrafen.messenger.shared.PreKeyBundleUpload
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * HTTP client for the prekey directory: uploads our own prekey bundle and
 * fetches the bundle for an account.
 */
class PreKeyHttpClient(
    private val http: HttpClient,
    private val baseUrl: String
) {
    /**
     * Sends our own bundle. The response is ignored.
     */
    suspend fun upload(req: PreKeyBundleUpload) {
        http.post("$baseUrl/prekeys") {
            contentType(ContentType.Application.Json)
            setBody(req)
        }
    }

    /**
     * accountId goes into the path as given, so it must not contain '/'.
     */
    suspend fun fetch(accountId: String): PreKeyBundleResponse {
        return http.get("$baseUrl/prekeys/$accountId").body()
    }
}
