/*
 * Keeps a WebSocket connection to the paired peer at its IP and port, reconnecting with doubling
 * backoff until disconnect(). Binary frames are decrypted with the pairing secret, parsed as
 * BridgeMessage and emitted on incoming. send() encrypts through whichever session is open at that
 * moment. The loop, send() and disconnect() share the volatile session, stopped and loopJob
 * fields.
 */
package com.solrafen.messenger.companion

import android.util.Log
import com.solrafen.messenger.shared.BridgeCrypto
import com.solrafen.messenger.shared.BridgeMessage
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.send
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Cliente WebSocket (lado companion) que conecta al peer emparejado.
 *
 * Lifecycle:
 * - connect(): inicia un loop de reconexión con backoff hasta disconnect().
 * - send(msg): envía. Si no estamos conectados, descarta silencioso.
 * - incoming: stream de [BridgeMessage] tras decrypt + parse.
 *
 * Cada frame binario va cifrado con el `secret` de [pairing].
 */
class LocalBridgeClient(private val pairing: BridgePairing) {

    /**
     * Unknown keys are skipped when decoding, and default-valued fields are still written when
     * encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the reconnect loop runs on
     * the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private fun newHttp() = HttpClient(OkHttp) {
        install(WebSockets)
    }
    // disconnect() closes it, so a connect() after it builds a fresh one.
    private var http = newHttp()

    /**
     * Non-null only while a socket is open; send() reads it to decide whether to drop the message.
     */
    @Volatile private var session: DefaultClientWebSocketSession? = null
    @Volatile private var loopJob: Job? = null
    /**
     * The loop checks this at the top of each pass and after each session ends.
     */
    @Volatile private var stopped: Boolean = false

    /**
     * Emit can buffer up to 64 messages for slow collectors before it suspends.
     */
    private val _incoming = MutableSharedFlow<BridgeMessage>(extraBufferCapacity = 64)
    val incoming: SharedFlow<BridgeMessage> = _incoming.asSharedFlow()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    fun connect() {
        // A call while a loop is still active is ignored, so only one loop runs at a time.
        if (loopJob?.isActive == true) return
        if (stopped) http = newHttp()
        stopped = false
        loopJob = scope.launch {
            var backoffMs = INITIAL_BACKOFF_MS
            while (!stopped) {
                try {
                    val url = "ws://${pairing.ip}:${pairing.port}/bridge"
                    val s = http.webSocketSession(url)
                    session = s
                    _isConnected.value = true
                    // The backoff resets only after a successful handshake.
                    backoffMs = INITIAL_BACKOFF_MS

                    Log.i(TAG, "bridge WS connected → ${pairing.ip}:${pairing.port}")

                    // The loop ends when the peer closes the channel, and non-binary frames are
                    // ignored.
                    for (frame in s.incoming) {
                        if (frame is Frame.Binary) {
                            // Each frame gets its own runCatching, so one bad frame is logged and
                            // the connection stays up.
                            runCatching {
                                val plain = BridgeCrypto.decrypt(pairing.secret, frame.readBytes())
                                val msg = json.decodeFromString(
                                    BridgeMessage.serializer(),
                                    plain.toString(Charsets.UTF_8)
                                )
                                _incoming.emit(msg)
                            }.onFailure {
                                Log.w(TAG, "decrypt/parse fail: ${it.message}")
                            }
                        }
                    }
                    Log.i(TAG, "bridge WS closed by peer (clean)")
                } catch (t: Throwable) {
                    Log.w(TAG, "bridge WS error: ${t.message} — backoff ${backoffMs}ms")
                } finally {
                    // This runs after both a clean close and an error, so a stale session is never
                    // left behind.
                    _isConnected.value = false
                    session = null
                }

                // The loop exits before sleeping, so a stop during a session does not wait out the
                // delay.
                if (stopped) break
                delay(backoffMs)
                // The delay doubles and is capped, for example 1000, 2000, 4000, 8000, 16000, then
                // 30000 instead of 32000.
                backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
            }
            Log.i(TAG, "bridge reconnect loop stopped")
        }
    }

    suspend fun send(msg: BridgeMessage) {
        // The message is lost with no error when there is no session.
        val s = session ?: return // sin conexión, descarta
        val plain = json.encodeToString(BridgeMessage.serializer(), msg).toByteArray()
        s.send(BridgeCrypto.encrypt(pairing.secret, plain))
    }

    suspend fun disconnect() {
        // Setting the flag first makes the loop exit instead of reconnecting once the session
        // closes.
        stopped = true
        // A failing close still lets the rest of the cleanup run.
        runCatching { session?.close() }
        loopJob?.cancel()
        loopJob = null
        session = null
        _isConnected.value = false
        http.close()
    }
}

private const val TAG = "LocalBridgeClient"
private const val INITIAL_BACKOFF_MS = 1_000L
private const val MAX_BACKOFF_MS = 30_000L
