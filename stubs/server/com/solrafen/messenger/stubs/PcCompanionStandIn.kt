// Stand-in for the PC companion program, which cannot be had here: a plain peer that listens on
// ws://127.0.0.1:<port>/bridge, speaks shared/BridgeMessage through shared/BridgeCrypto with the
// secret of its pairing link, prints what it receives and can send OutgoingMsg, SendCoinRequest
// and Ping. Start it: see README ("Run").
package com.solrafen.messenger.stubs

import com.solrafen.messenger.shared.BridgeCrypto
import com.solrafen.messenger.shared.BridgeMessage
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readBytes
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class PcCompanionStandIn(
    val secret: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) },
    val companionToken: String = "pc-" + UUID.randomUUID().toString().take(8),
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /** Every message the phone sent, in order. */
    val received = CopyOnWriteArrayList<BridgeMessage>()
    val connections = AtomicInteger()
    @Volatile private var session: WebSocketSession? = null
    private var engine: EmbeddedServer<*, *>? = null
    var port = 0
        private set

    fun start(port: Int = 0): Int {
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/bridge") {
                    connections.incrementAndGet()
                    session = this
                    for (frame in incoming) {
                        if (frame !is Frame.Binary) continue
                        val msg = runCatching {
                            json.decodeFromString(BridgeMessage.serializer(), BridgeCrypto.decrypt(secret, frame.readBytes()).toString(Charsets.UTF_8))
                        }.onFailure { println("PC: undecryptable frame (${it.message})") }.getOrNull() ?: continue
                        println("PC ← $msg")
                        received += msg
                    }
                    if (session == this) session = null
                }
            }
        }
        server.start(wait = false)
        engine = server
        this.port = runBlocking { server.engine.resolvedConnectors().first().port }
        return this.port
    }

    fun stop() {
        engine?.stop(100, 500)
    }

    /** The link the phone scans to pair (SettingsViewModel.pairWithQr). */
    val pairingLink: String
        get() = "gbmsg://pair?ip=127.0.0.1&port=$port&secret=${Base64.getUrlEncoder().withoutPadding().encodeToString(secret)}&token=$companionToken"

    /** Sends [msg] to the connected phone; false when none is connected. */
    suspend fun send(msg: BridgeMessage): Boolean {
        val s = session ?: return false
        s.send(Frame.Binary(true, BridgeCrypto.encrypt(secret, json.encodeToString(BridgeMessage.serializer(), msg).toByteArray())))
        return true
    }
}

/**
 * `main [port]`: listens and prints the pairing link, then reads commands from standard input:
 * `msg <conversationId> <text>`, `coin <toAccountId> <microGene>`, `ping`.
 */
fun main(args: Array<String>) {
    val pc = PcCompanionStandIn()
    pc.start(args.firstOrNull()?.toInt() ?: 0)
    println("PC companion stand-in on ws://127.0.0.1:${pc.port}/bridge")
    println("pairing link: ${pc.pairingLink}")
    while (true) {
        val line = readLine() ?: break
        val parts = line.trim().split(" ", limit = 3)
        val msg = when (parts[0]) {
            "msg" -> BridgeMessage.OutgoingMsg(parts[1], parts[1], parts.getOrElse(2) { "" })
            "coin" -> BridgeMessage.SendCoinRequest(parts[1], parts[2].toLong(), UUID.randomUUID().toString())
            "ping" -> BridgeMessage.Ping
            else -> { println("commands: msg <conversationId> <text> | coin <toAccountId> <microGene> | ping"); continue }
        }
        println(if (runBlocking { pc.send(msg) }) "PC → $msg" else "no phone connected")
    }
}
