package com.solrafen.messenger.core.network

import com.solrafen.messenger.shared.SignalingMessage
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * WebSocket client towards backend `/signaling/{accountId}`.
 *
 * Client-side reconnect loop with exponential backoff:
 *   - start: backoff=1s; each session end or failure doubles the delay,
 *     capped at MAX_BACKOFF_MS (60s).
 *   - success: backoff resets to INITIAL_BACKOFF_MS.
 *   - close() sets stopped=true and cancels the loop.
 */
class SignalingClient(
    private val http: HttpClient,
    private val baseUrl: String,
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val _incoming = MutableSharedFlow<SignalingMessage>(extraBufferCapacity = 64)
    val incoming: SharedFlow<SignalingMessage> = _incoming.asSharedFlow()

    /** Emits true while a WS session is active; false when disconnected. */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    @Volatile private var session: DefaultClientWebSocketSession? = null
    @Volatile private var stopped: Boolean = false
    @Volatile private var loopJob: Job? = null

    /**
     * Start the reconnect-forever loop for the given accountId.
     * Never throws (the loop catches everything). Idempotent — a second
     * call while the loop is active is a no-op (and logged).
     */
    suspend fun connect(accountId: String, scope: CoroutineScope) {
        if (loopJob?.isActive == true) {
            android.util.Log.i(TAG, "signaling: connect() called but loop already active — idempotent skip")
            return
        }
        // Clear the flag so connect() after close() starts a new loop.
        stopped = false
        loopJob = scope.launch { reconnectLoop(accountId) }
    }

    private suspend fun reconnectLoop(accountId: String) {
        // A baseUrl with neither scheme is used unchanged.
        val wsBase = baseUrl.replace("http://", "ws://").replace("https://", "wss://")
        var backoffMs = INITIAL_BACKOFF_MS
        while (!stopped) {
            try {
                val s = http.webSocketSession("$wsBase/signaling/$accountId")
                session = s
                _isConnected.value = true
                backoffMs = INITIAL_BACKOFF_MS  // reset after a successful connect
                android.util.Log.i(TAG, "signaling WS connected ($accountId)")
                // Read loop — blocks until WS closes / error
                for (frame in s.incoming) {
                    if (frame !is Frame.Text) continue
                    val raw = frame.readText()
                    // A malformed message is logged and skipped; the connection stays open.
                    val parsed = runCatching { json.decodeFromString<SignalingMessage>(raw) }
                        .onFailure { android.util.Log.w(TAG, "signaling parse fail: ${it.message}") }
                    // With no collector subscribed, emit returns at once and the message is lost.
                    // When the 64-slot buffer is full, emit suspends and frame reading pauses.
                    parsed.getOrNull()?.let { _incoming.emit(it) }
                }
                android.util.Log.i(TAG, "signaling WS closed by peer (clean)")
            } catch (t: Throwable) {
                android.util.Log.w(TAG, "signaling WS error: ${t.message} — backoff ${backoffMs}ms")
            } finally {
                _isConnected.value = false
                // Cancelled with the caller's scope, the socket is closed here; nothing else holds it.
                session?.cancel()
                session = null
            }
            // Stop without waiting out the backoff, so close() ends the loop promptly.
            if (stopped) break
            delay(backoffMs)
            // Example: after a 32s wait the next delay is 60s, not 64s.
            backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
        android.util.Log.i(TAG, "signaling reconnect loop stopped")
    }

    suspend fun send(msg: SignalingMessage) {
        // This throws IllegalStateException between sessions, so callers must handle failure while
        // reconnecting.
        val s = session ?: error("signaling not connected (will auto-reconnect)")
        s.send(json.encodeToString(msg))
    }

    suspend fun close() {
        // Set before closing the session, so the loop sees the session end and exits instead of
        // reconnecting.
        stopped = true
        runCatching { session?.close() }
        loopJob?.cancel()
        loopJob = null
        session = null
        _isConnected.value = false
    }

    companion object {
        private const val TAG = "SignalingClient"
        // Exponential backoff schedule: 1s → 2s → 4s → 8s → 16s → 32s → 60s cap.
        private const val INITIAL_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 60_000L
    }
}
