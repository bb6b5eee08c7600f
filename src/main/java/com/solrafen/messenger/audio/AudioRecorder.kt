/*
 * Records one voice message from the microphone into a private AAC file in the app cache and hands
 * it back as Base64. Call start once, then either stop to collect the bytes and duration or cancel
 * to discard them. Both stop and cancel release the recorder and delete the file, so an instance
 * records at most once.
 */
package com.solrafen.messenger.audio

import android.app.Application
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import java.io.File

/** One voice message: records the microphone to an AAC file in the cache until stopped. */
class AudioRecorder(private val app: Application) {
    /**
     * The nanoTime suffix gives each instance its own file name, so two recorders never write to
     * the same file.
     */
    private val file = File(app.cacheDir, "voice-${System.nanoTime()}.m4a")
    private var recorder: MediaRecorder? = null
    private var startedAtMs = 0L

    fun start() {
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(app) else @Suppress("DEPRECATION") MediaRecorder()
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setOutputFile(file.absolutePath)
        r.prepare()
        r.start()
        recorder = r
        startedAtMs = SystemClock.elapsedRealtime()
    }

    /** The recording as Base64 and its length in ms; null when nothing was recorded. */
    fun stop(): Pair<String, Int>? {
        val r = recorder ?: return null
        recorder = null
        val durationMs = (SystemClock.elapsedRealtime() - startedAtMs).toInt()
        // MediaRecorder.stop throws when nothing usable was captured, for example when stop
        // follows start too quickly; that case yields null instead of a broken clip.
        val stopped = runCatching { r.stop() }.isSuccess
        r.release()
        val bytes = if (stopped && file.exists()) file.readBytes() else null
        file.delete()
        // An empty file also yields null, so callers get either a non-empty clip or nothing at
        // all.
        return bytes?.takeIf { it.isNotEmpty() }?.let { Base64.encodeToString(it, Base64.NO_WRAP) to durationMs }
    }

    fun cancel() {
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        file.delete()
    }
}
