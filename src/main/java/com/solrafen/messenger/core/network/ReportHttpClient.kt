/*
 * Sends bug-report requests to the /api/reports endpoints under baseUrl through the injected Ktor
 * client, and decodes each response body into the declared return type. Submissions go as
 * multipart form data, and votes return only the updated count.
 */
package com.solrafen.messenger.core.network

import com.solrafen.messenger.shared.BugReportDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLPathPart

class ReportHttpClient(
    private val http: HttpClient,
    private val baseUrl: String
) {
    suspend fun listReports(): List<BugReportDto> =
        http.get("$baseUrl/api/reports").body()

    suspend fun submitReport(
        title: String,
        description: String,
        authorId: String,
        imageBytes: ByteArray?
    ): BugReportDto = http.post("$baseUrl/api/reports") {
        setBody(MultiPartFormDataContent(formData {
            append("title", title); append("description", description)
            append("authorAccountId", authorId)
            // The file part is added only when image bytes are given, and it is always labelled
            // image/png with the name report.png, whatever the bytes hold.
            if (imageBytes != null) append("file", imageBytes, Headers.build {
                append(HttpHeaders.ContentType, "image/png")
                append(HttpHeaders.ContentDisposition, "filename=\"report.png\"")
            })
        }))
    }.body()

    // Returns the report's vote count, or 0 when the response has none.
    suspend fun vote(reportId: String, accountId: String): Int =
        http.post("$baseUrl/api/reports/${reportId.encodeURLPathPart()}/vote") {
            // The account goes as a query parameter, while the report id is path-encoded in the
            // URL, so an id containing a slash stays one path segment.
            parameter("accountId", accountId)
        }.body<Map<String, Int>>()["voteCount"] ?: 0
}
