/*
 * Sends text to the server's /translate endpoint as JSON and returns the translated text from the
 * JSON reply. The base URL is read from NetworkModule.httpUrl() on each call. The injected
 * HttpClient must have JSON content negotiation installed so the two data classes can be
 * serialized.
 */
package com.solrafen.messenger.network

import com.solrafen.messenger.di.NetworkModule
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable

/** Translation service client, on the server address NetworkModule gives. */
@Singleton
class GeminiClient @Inject constructor(private val client: HttpClient) {

    /**
     * Sent as the JSON body, with fields text and targetLanguage.
     */
    @Serializable
    data class TranslateRequest(val text: String, val targetLanguage: String)

    @Serializable
    data class TranslateResponse(val text: String)

    /** [text] translated into [targetLanguage] (a language code). */
    suspend fun translate(text: String, targetLanguage: String = "ko"): String =
        client.post("${NetworkModule.httpUrl()}/translate") {
            /**
             * The JSON content type is what makes ContentNegotiation choose its JSON converter for
             * setBody.
             */
            contentType(ContentType.Application.Json)
            setBody(TranslateRequest(text, targetLanguage))
        }.body<TranslateResponse>().text
}
