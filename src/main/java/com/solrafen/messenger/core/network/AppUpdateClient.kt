/*
 * Fetches the latest update manifest for a flavor and downloads the APK it describes, verifying
 * the file against the manifest's SHA-256. The download first obtains a ticket via POST, polls the
 * queue every 5 seconds until the ticket is READY, then streams the APK to disk with that ticket.
 * Any failure along the way, including a hash mismatch, is returned as a failed Result rather than
 * thrown.
 */
package com.solrafen.messenger.core.network

import com.solrafen.messenger.shared.AppUpdateManifest
import com.solrafen.messenger.shared.DownloadQueueResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.delay

/**
 * Клиент автообновления APK.
 *
 * Поток: getLatestManifest → downloadApk (стримит файл на диск, проверяет SHA-256).
 */
class AppUpdateClient(
    private val http: HttpClient,
    private val baseUrl: String,
) {

    /** Возвращает манифест последней версии или null, если сервер ответил 404. */
    suspend fun getLatestManifest(flavor: String): AppUpdateManifest? {
        val resp = http.get("$baseUrl/app-update/latest/$flavor")
        // Only 404 maps to null; every other status is parsed as a manifest body.
        return if (resp.status.value == 404) null
               else resp.body<AppUpdateManifest?>()
    }

    /**
     * Скачивает APK в [targetFile], сообщая прогресс в [onProgress] (скачано байт, размер из манифеста).
     *
     * Флоу с тикетом:
     * 1. POST /request-download/{flavor}/{versionCode} → получаем ticketId.
     * 2. Если READY — сразу скачиваем.
     * 3. Иначе поллим /queue-status/{ticketId} с шагом 5с, пока не READY или timeout; EXPIRED → исключение.
     * 4. GET /download/{flavor}/{versionCode}?ticketId={ticketId} → стримим файл.
     *
     * 403 ticket → бросаем исключение.
     */
    suspend fun downloadApk(
        manifest: AppUpdateManifest,
        targetFile: File,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): Result<File> {
        // Parent directories are created so the FileOutputStream below can open the target path.
        targetFile.parentFile?.mkdirs()

        // The error calls below throw IllegalStateException, which runCatching turns into
        // Result.failure together with any network or I/O exception.
        return runCatching {
            // Step 1: request download ticket
            val ticketResp = http.post("$baseUrl/app-update/request-download/${manifest.flavor}/${manifest.versionCode}")
            var ticket: DownloadQueueResponse = ticketResp.body()
            val ticketId = ticket.ticketId

            // Step 2: if queued — poll for READY
            var polls = 0
            // 120 polls at 5 s each caps the wait at 600 s; if the POST already answered READY,
            // the loop is skipped entirely.
            while (ticket.status != "READY" && polls < 120) { // max 10 min wait
                delay(5000)
                polls++
                val statusResp = http.get("$baseUrl/app-update/queue-status/${ticketId}")
                ticket = statusResp.body()
                // EXPIRED is checked only on poll responses, not on the initial ticket.
                if (ticket.status == "EXPIRED") {
                    error("download ticket expired while waiting in queue")
                }
            }

            if (ticket.status != "READY") {
                // For example, after 120 unsuccessful polls the message reports 600s.
                error("download queue timeout after ${polls * 5}s")
            }

            // Step 3: download with ticket
            http.prepareGet("$baseUrl/app-update/download/${manifest.flavor}/${manifest.versionCode}?ticketId=$ticketId")
                .execute { response ->
                    if (response.status == HttpStatusCode.Forbidden) {
                        error("download ticket rejected by server (403)")
                    }
                    // Other statuses are streamed like a normal body, and the hash check below
                    // then rejects anything that isn't the expected APK.
                    if (response.status == HttpStatusCode.NotFound) {
                        error("APK not found on server (404)")
                    }

                    val channel: ByteReadChannel = response.bodyAsChannel()
                    FileOutputStream(targetFile).use { out ->
                        val buf = ByteArray(65536)
                        var total = 0L
                        while (!channel.isClosedForRead) {
                            val read = channel.readAvailable(buf, 0, buf.size)
                            // A non-positive read ends the copy even if the channel isn't yet
                            // reported closed.
                            if (read <= 0) break
                            out.write(buf, 0, read)
                            total += read
                            // The running total grows by chunks of up to 64 KiB (65536, then
                            // 131072, ...), and the reported size comes from the manifest, not the
                            // response.
                            onProgress?.invoke(total, manifest.sizeBytes)
                        }
                    }
                }

            // SHA-256 проверка
            val actual = sha256Hex(targetFile)
            // sha256Hex yields lowercase hex, so the case-insensitive comparison also accepts an
            // uppercase manifest value.
            if (!actual.equals(manifest.sha256, ignoreCase = true)) {
                // The mismatched file is removed so a corrupt APK is not left at the target path.
                targetFile.delete()
                error("sha256 mismatch: expected=${manifest.sha256} actual=$actual")
            }
            targetFile
        }
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buf = ByteArray(65536)
            var n: Int
            // read returns -1 at end of file, which stops the loop.
            while (stream.read(buf).also { n = it } > 0) {
                digest.update(buf, 0, n)
            }
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits (a byte of -1 formats as
        // "ff"), giving 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
