// Stand-in for the messaging server, which cannot be had here: a small working replacement of the
// endpoints in shared/Endpoints.kt and the clients in core/network, written from those callers.
// Everything lives in memory for the life of the process. Payment (subscriptions, BTC) stays
// unpaid unless a test's own call to markSubscriptionPaid / recordBtcPayment says otherwise.
// Start it: see README ("Run").
package com.solrafen.messenger.stubs

import com.solrafen.messenger.network.GeminiClient
import com.solrafen.messenger.shared.AccountLookupResponse
import com.solrafen.messenger.shared.AppUpdateManifest
import com.solrafen.messenger.shared.BegCoinDto
import com.solrafen.messenger.shared.BegCoinRequest
import com.solrafen.messenger.shared.BtcPricing
import com.solrafen.messenger.shared.BtcReceiptDto
import com.solrafen.messenger.shared.BtcStatusResponse
import com.solrafen.messenger.shared.BugReportDto
import com.solrafen.messenger.shared.CoinTransferRequest
import com.solrafen.messenger.shared.CoinTransferResponse
import com.solrafen.messenger.shared.CreateInviteRequest
import com.solrafen.messenger.shared.CreateInviteResponse
import com.solrafen.messenger.shared.CreateOpenRoomRequest
import com.solrafen.messenger.shared.DistributionPricing
import com.solrafen.messenger.shared.DistributionQuoteResponse
import com.solrafen.messenger.shared.DownloadQueueResponse
import com.solrafen.messenger.shared.InviteWords
import com.solrafen.messenger.shared.JoinOpenRoomResponse
import com.solrafen.messenger.shared.KyberPreKeyDto
import com.solrafen.messenger.shared.LinkCompanionRequest
import com.solrafen.messenger.shared.OneTimePreKeyDto
import com.solrafen.messenger.shared.OpenRoom
import com.solrafen.messenger.shared.OpenRoomBroadcastList
import com.solrafen.messenger.shared.OpenRoomBroadcastMessage
import com.solrafen.messenger.shared.OpenRoomBroadcastUpload
import com.solrafen.messenger.shared.PreKeyBundleResponse
import com.solrafen.messenger.shared.PreKeyBundleUpload
import com.solrafen.messenger.shared.PricingResponse
import com.solrafen.messenger.shared.ReconnectParentRequest
import com.solrafen.messenger.shared.RegLockChallenge
import com.solrafen.messenger.shared.RegisterAccountRequest
import com.solrafen.messenger.shared.RegisterAccountResponse
import com.solrafen.messenger.shared.RelayEnvelope
import com.solrafen.messenger.shared.RelayEnvelopeUpload
import com.solrafen.messenger.shared.RelayPullResponse
import com.solrafen.messenger.shared.SetBtcAddressRequest
import com.solrafen.messenger.shared.SetRegLockRequest
import com.solrafen.messenger.shared.ShopItem
import com.solrafen.messenger.shared.ShopPurchaseRequest
import com.solrafen.messenger.shared.ShopPurchaseResponse
import com.solrafen.messenger.shared.SignalingMessage
import com.solrafen.messenger.shared.SubscriptionAddressesResponse
import com.solrafen.messenger.shared.SubscriptionInitiateRequest
import com.solrafen.messenger.shared.SubscriptionInitiateResponse
import com.solrafen.messenger.shared.SubscriptionStatusResponse
import com.solrafen.messenger.shared.canonicalTransferPayload
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import java.util.Optional
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.signal.libsignal.metadata.certificate.ServerCertificate
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey

class StandInServer {
    class Account(
        val accountId: String,
        val identityKeyPub: String,
        var routingToken: String,
        val isMaster: Boolean,
        var parentId: String?,
        var chonsu: Int,
        var regLockPinHash: String? = null,
        var fcmToken: String? = null,
    )

    private class Invite(val inviterId: String?, val expiresAtMs: Long)
    private class Bundle(val upload: PreKeyBundleUpload, val oneTime: ArrayDeque<OneTimePreKeyDto>, val kyber: ArrayDeque<KyberPreKeyDto>)
    private class Room(val info: OpenRoom, val members: MutableSet<String>, val messages: MutableList<OpenRoomBroadcastMessage>)
    private class Update(val manifest: AppUpdateManifest, val bytes: ByteArray)
    private class Btc(var address: String?, val receipts: MutableList<BtcReceiptDto> = mutableListOf())

    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val b64 = Base64.getEncoder()
    private val ids = AtomicLong(1)

    val accounts = ConcurrentHashMap<String, Account>()
    private val invites = ConcurrentHashMap<String, Invite>()
    private val distributionsUsed = ConcurrentHashMap<String, Int>()
    private val bundles = ConcurrentHashMap<String, Bundle>()
    private val relay = ConcurrentHashMap<String, MutableList<RelayEnvelope>>()
    private val sockets = ConcurrentHashMap<String, WebSocketSession>()
    private val rooms = ConcurrentHashMap<String, Room>()
    private val begs = ConcurrentHashMap<Long, BegCoinDto>()
    private val transfers = ConcurrentHashMap<String, CoinTransferRequest>()
    private val btc = ConcurrentHashMap<String, Btc>()
    private val paidUntil = ConcurrentHashMap<String, Long>()
    private val ledger = ConcurrentHashMap<String, Long>()
    private val reports = ConcurrentHashMap<String, BugReportDto>()
    private val reportVotes = ConcurrentHashMap<String, MutableSet<String>>()
    private val updates = ConcurrentHashMap<String, Update>()
    private val tickets = ConcurrentHashMap<String, String>() // ticketId -> "flavor/versionCode"
    val companions = ConcurrentHashMap<String, String>()

    // Legacy sender certificates: Ed25519 over "acct|idKeyB64|expMs".
    private val certKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    // Sealed-sender certificates: a trust root signs the server certificate that signs each sender's.
    private val trustRoot = ECKeyPair.generate()
    private val serverKey = ECKeyPair.generate()
    private val serverCert = ServerCertificate(trustRoot.privateKey, 1, serverKey.publicKey)

    private val shopItems = listOf(
        ShopItem("nickname_color", "닉네임 색상", 5_000_000L, "free"),
        ShopItem("open_room_slot", "오픈채팅방 슬롯", 20_000_000L, "pro"),
        ShopItem("premium_sticker_pack", "프리미엄 스티커 팩", 50_000_000L, "premium"),
    )
    private val tierRank = mapOf("free" to 0, "pro" to 1, "premium" to 2)

    private var engine: EmbeddedServer<*, *>? = null

    /** Starts on [port] of this machine (0: a free one) and returns the port it listens on. */
    fun start(port: Int = 0): Int {
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { module(this) }
        server.start(wait = false)
        engine = server
        return runBlocking { server.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        engine?.stop(100, 500)
    }

    // ── Calls a test makes itself (admin side, payment) ─────────────────────────────────────────

    /** A root invite, as GET /admin/issue-invite gives. */
    fun issueInvite(inviterId: String? = null): String {
        var sentence: String
        do { sentence = InviteWords.random() } while (invites.containsKey(sentence))
        invites[sentence] = Invite(inviterId, System.currentTimeMillis() + INVITE_TTL_MS)
        return sentence
    }

    /** A paid subscription: the pro tier until [untilMs] and its Gene bonus on the server ledger. */
    fun markSubscriptionPaid(accountId: String, untilMs: Long) {
        paidUntil[accountId] = untilMs
        ledger.merge(accountId, PRO_BONUS_MICRO_GENE, Long::plus)
    }

    fun recordBtcPayment(accountId: String, txid: String, amountSat: Long) {
        val b = btc.getOrPut(accountId) { Btc(null) }
        synchronized(b) {
            val before = b.receipts.sumOf { it.amountSat }
            val slots = slotsFor(before + amountSat) - slotsFor(before)
            b.receipts += BtcReceiptDto(txid, amountSat, 1, System.currentTimeMillis(), slots)
        }
    }

    /** Publishes a build: its manifest is served and every connected client is told. */
    fun publishUpdate(flavor: String, versionCode: Int, versionName: String, apk: ByteArray, notes: String? = null): AppUpdateManifest {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val manifest = AppUpdateManifest(flavor, versionCode, versionName, sha, apk.size.toLong(), notes,
            "/app-update/download/$flavor/$versionCode", System.currentTimeMillis())
        updates[flavor] = Update(manifest, apk)
        runBlocking {
            broadcast(SignalingMessage.AppUpdateAvailable(flavor = flavor, versionCode = versionCode,
                versionName = versionName, sha256 = sha, sizeBytes = apk.size.toLong(), releaseNotes = notes))
        }
        return manifest
    }

    // ── Routes ─────────────────────────────────────────────────────────────────────────────────

    private fun module(app: io.ktor.server.application.Application) = with(app) {
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
        routing {
            post("/identity/register") { register(call) }
            get("/admin/issue-invite") { call.respondText("""{"sentence":"${issueInvite()}"}""", ContentType.Application.Json) }
            get("/identity/{id}") {
                val a = accounts[call.parameters["id"]] ?: return@get call.respond(HttpStatusCode.NotFound, "unknown account")
                call.respond(AccountLookupResponse(a.accountId, a.routingToken, a.chonsu))
            }
            post("/identity/reconnect") {
                val req = call.receive<ReconnectParentRequest>()
                val a = accounts[req.accountId] ?: return@post call.respond(HttpStatusCode.NotFound, "unknown account")
                val invite = takeInvite(req.inviteSentence) ?: return@post call.respond(HttpStatusCode.Forbidden, "invite unknown")
                a.parentId = invite.inviterId
                a.chonsu = chonsuUnder(invite.inviterId)
                call.respond(AccountLookupResponse(a.accountId, a.routingToken, a.chonsu))
            }
            put("/identity/{id}/fcm-token") {
                val a = accounts[call.parameters["id"]] ?: return@put call.respond(HttpStatusCode.NotFound, "unknown account")
                a.fcmToken = json.parseToJsonElement(call.receiveText()).jsonObject["token"]?.jsonPrimitive?.content
                call.respond(HttpStatusCode.OK, "")
            }
            put("/identity/{id}/reg-lock") {
                val a = accounts[call.parameters["id"]] ?: return@put call.respond(HttpStatusCode.NotFound, "unknown account")
                a.regLockPinHash = call.receive<SetRegLockRequest>().pinHash
                call.respond(HttpStatusCode.OK, "")
            }
            get("/dev/peers") {
                call.respondText(accounts.values.joinToString(",", "[", "]") {
                    """{"accountId":"${it.accountId}","routingToken":"${it.routingToken}","isMaster":${it.isMaster}}"""
                }, ContentType.Application.Json)
            }
            get("/sender-cert-pubkey") { call.respondText(b64.encodeToString(certKeys.public.encoded)) }
            get("/trust-root-pubkey") { call.respondText(b64.encodeToString(trustRoot.publicKey.serialize())) }

            post("/prekeys") {
                val up = call.receive<PreKeyBundleUpload>()
                if (!accounts.containsKey(up.accountId)) return@post call.respond(HttpStatusCode.NotFound, "unknown account")
                bundles[up.accountId] = Bundle(up, ArrayDeque(up.oneTimePreKeys), ArrayDeque(up.kyberPreKeys))
                call.respond(HttpStatusCode.OK, "")
            }
            get("/prekeys/{id}") {
                val id = call.parameters["id"]!!
                val b = bundles[id] ?: return@get call.respond(HttpStatusCode.NotFound, "no prekeys")
                val (oneTime, kyber) = synchronized(b) {
                    // One-time keys are used once each; the last Kyber key stays as the last resort.
                    b.oneTime.removeFirstOrNull() to (if (b.kyber.size > 1) b.kyber.removeFirst() else b.kyber.firstOrNull())
                }
                val u = b.upload
                call.respond(PreKeyBundleResponse(id, u.registrationId, 1, u.identityKeyPub, u.signedPreKeyId,
                    u.signedPreKeyPub, u.signedPreKeySignature, oneTime, kyber, accounts[id]!!.routingToken))
            }

            post("/relay/{token}") {
                val up = call.receive<RelayEnvelopeUpload>()
                val env = RelayEnvelope(UUID.randomUUID().toString(), up.ciphertext, up.ciphertextType, up.timestampMs)
                relay.getOrPut(call.parameters["token"]!!) { mutableListOf() }.let { synchronized(it) { it += env } }
                call.respond(HttpStatusCode.OK, "")
            }
            get("/relay/{token}") {
                val queue = relay[call.parameters["token"]!!]
                call.respond(RelayPullResponse(queue?.let { synchronized(it) { it.toList() } } ?: emptyList()))
            }
            post("/relay/{token}/{envelopeId}/ack") {
                relay[call.parameters["token"]!!]?.let { q -> synchronized(q) { q.removeAll { it.envelopeId == call.parameters["envelopeId"] } } }
                call.respond(HttpStatusCode.OK, "")
            }

            webSocket("/signaling/{accountId}") {
                val me = call.parameters["accountId"]!!
                sockets[me] = this
                try {
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        val text = frame.readText()
                        val to = runCatching { json.parseToJsonElement(text).jsonObject["to"]?.jsonPrimitive?.content }.getOrNull()
                        when (to) {
                            null -> Unit
                            "*" -> sockets.filterKeys { it != me }.values.forEach { runCatching { it.send(Frame.Text(text)) } }
                            else -> sockets[to]?.let { runCatching { it.send(Frame.Text(text)) } }
                        }
                    }
                } finally {
                    sockets.remove(me, this)
                }
            }

            get("/api/open-rooms") { call.respond(rooms.values.map { roomInfo(it) }.sortedBy { it.createdAtMs }) }
            post("/api/open-rooms") {
                val req = call.receive<CreateOpenRoomRequest>()
                if (req.name.isBlank()) return@post call.respond(HttpStatusCode.BadRequest, "name required")
                val id = "or_${ids.getAndIncrement()}"
                val members = listOfNotNull(req.creatorAccountId).toMutableSet()
                val room = Room(OpenRoom(id, req.name.trim(), System.currentTimeMillis(), members.size, req.description, req.creatorAccountId), members, mutableListOf())
                rooms[id] = room
                call.respond(roomInfo(room))
            }
            post("/api/open-rooms/{id}/join") {
                val room = rooms[call.parameters["id"]]
                val who = call.request.queryParameters["accountId"]
                if (room == null || who.isNullOrBlank()) return@post call.respond(JoinOpenRoomResponse(false, emptyList(), "no such room"))
                val members = synchronized(room) { room.members += who; room.members.toList() }
                call.respond(JoinOpenRoomResponse(true, members))
            }
            post("/api/open-rooms/{id}/messages") {
                val room = rooms[call.parameters["id"]] ?: return@post call.respond(HttpStatusCode.NotFound, "no such room")
                val up = call.receive<OpenRoomBroadcastUpload>()
                val msg = OpenRoomBroadcastMessage(ids.getAndIncrement(), up.payload, up.timestampMs)
                synchronized(room) { room.messages += msg }
                call.respond(msg)
            }
            get("/api/open-rooms/{id}/messages") {
                val room = rooms[call.parameters["id"]] ?: return@get call.respond(HttpStatusCode.NotFound, "no such room")
                val since = call.request.queryParameters["since"]?.toLongOrNull() ?: 0L
                call.respond(OpenRoomBroadcastList(synchronized(room) { room.messages.filter { it.id > since } }))
            }

            get("/distribution/quote/{id}") { call.respond(quote(call.parameters["id"]!!)) }
            post("/invites") {
                val req = call.receive<CreateInviteRequest>()
                if (!accounts.containsKey(req.inviterAccountId)) return@post call.respond(HttpStatusCode.NotFound, "unknown account")
                val q = quote(req.inviterAccountId)
                if (!q.allowed) return@post call.respond(HttpStatusCode.Forbidden, "distribution cap reached")
                if (req.acknowledgedCostMicroGene < q.nextCostMicroGene) return@post call.respond(HttpStatusCode.PaymentRequired, "cost not acknowledged")
                val used = distributionsUsed.merge(req.inviterAccountId, 1, Int::plus)!!
                val sentence = issueInvite(req.inviterAccountId)
                call.respond(CreateInviteResponse(sentence, invites[sentence]!!.expiresAtMs, used, DistributionPricing.nextCostMicroGene(used)))
            }

            post("/coin-transfer") {
                val req = call.receive<CoinTransferRequest>()
                val from = accounts[req.fromAccountId]
                val ok = from != null && accounts.containsKey(req.toAccountId) && req.amountMicroGene > 0 &&
                    verifies(from.identityKeyPub, canonicalTransferPayload(req.fromAccountId, req.toAccountId, req.amountMicroGene, req.transferId), req.signature)
                if (!ok) return@post call.respond(CoinTransferResponse(false, "transfer refused"))
                if (transfers.putIfAbsent(req.transferId, req) != null) return@post call.respond(CoinTransferResponse(false, "duplicate transfer"))
                send(SignalingMessage.CoinTransfer(req.fromAccountId, req.toAccountId, req.amountMicroGene, req.transferId))
                call.respond(CoinTransferResponse(true))
            }
            post("/beg-coin") {
                val req = call.receive<BegCoinRequest>()
                val a = accounts[req.fromAccountId]
                if (a == null || req.amountMicroGene <= 0) return@post call.respond(HttpStatusCode.BadRequest, "bad beg")
                val id = ids.getAndIncrement()
                begs[id] = BegCoinDto(id, a.accountId, req.amountMicroGene, "PENDING", System.currentTimeMillis(), a.chonsu)
                call.respond(begs[id]!!)
            }
            get("/master/beg-list") { call.respond(begs.values.filter { it.status == "PENDING" }.sortedBy { it.id }) }
            post("/master/beg-approve") {
                val id = call.request.queryParameters["id"]?.toLongOrNull()
                val amount = call.request.queryParameters["actualAmount"]?.toLongOrNull()
                val beg = id?.let { begs[it] }
                if (beg == null || amount == null || beg.status != "PENDING") return@post call.respond(HttpStatusCode.NotFound, "no such beg")
                begs[beg.id] = beg.copy(status = "APPROVED", amountMicroGene = amount)
                // Each upline level between the requester and the master takes 0.1%; the requester
                // gets the rest.
                val fee = amount / 1_000
                var paid = 0L
                var upline = accounts[beg.fromAccountId]?.parentId
                while (upline != null) {
                    send(SignalingMessage.CoinTransfer("master", upline, fee, "beg-${beg.id}-$upline"))
                    paid += fee
                    upline = accounts[upline]?.parentId
                }
                send(SignalingMessage.CoinTransfer("master", beg.fromAccountId, amount - paid, "beg-${beg.id}"))
                call.respond(begs[beg.id]!!)
            }

            post("/master/{id}/btc-address") {
                val req = call.receive<SetBtcAddressRequest>()
                btc.getOrPut(call.parameters["id"]!!) { Btc(null) }.address = req.btcAddress
                call.respond(HttpStatusCode.OK, "")
            }
            get("/master/{id}/btc-status") { call.respond(btcStatus(call.parameters["id"]!!)) }

            get("/subscription/status/{id}") {
                val id = call.parameters["id"]!!
                val until = paidUntil[id]?.takeIf { it > System.currentTimeMillis() }
                call.respond(SubscriptionStatusResponse(id, tierOf(id), until, if (until != null) 5 else 1))
            }
            get("/subscription/addresses") { call.respond(depositAddresses()) }
            post("/subscription/initiate") {
                val req = call.receive<SubscriptionInitiateRequest>()
                val a = depositAddresses()
                val code = "SF-" + UUID.randomUUID().toString().take(8).uppercase()
                if (!accounts.containsKey(req.accountId)) return@post call.respond(HttpStatusCode.NotFound, "unknown account")
                call.respond(SubscriptionInitiateResponse(ids.getAndIncrement(), code, a.btcAddress, a.ethAddress, a.tronAddress,
                    System.currentTimeMillis() + 30 * 60_000L))
            }
            get("/pricing") { call.respond(PricingResponse(4.99, 9.99, PRO_BONUS_MICRO_GENE, 300_000_000L, shopItems)) }
            get("/shop/items") { call.respond(shopItems) }
            post("/shop/purchase") {
                val req = call.receive<ShopPurchaseRequest>()
                val a = accounts[req.accountId]
                val ts = call.request.headers["X-Timestamp"].orEmpty()
                val signed = a != null && call.request.headers["X-Account-Id"] == req.accountId &&
                    verifies(a.identityKeyPub, "${req.accountId}:$ts".toByteArray(), call.request.headers["X-Signature"].orEmpty())
                if (!signed) return@post call.respond(HttpStatusCode.Unauthorized, "bad signature")
                val item = shopItems.firstOrNull { it.type == req.itemType }
                    ?: return@post call.respond(ShopPurchaseResponse(false, "no such item", 0))
                val balance = ledger[req.accountId] ?: 0L
                if (tierRank[tierOf(req.accountId)]!! < tierRank[item.requiredTier]!!) {
                    return@post call.respond(ShopPurchaseResponse(false, "${item.requiredTier} tier required", balance))
                }
                if (balance < item.costMicroGene) return@post call.respond(ShopPurchaseResponse(false, "insufficient balance", balance))
                val after = ledger.merge(req.accountId, -item.costMicroGene, Long::plus)!!
                call.respond(ShopPurchaseResponse(true, "${item.displayName} purchased", after))
            }

            get("/api/reports") { call.respond(reports.values.sortedByDescending { it.createdAtMs }) }
            post("/api/reports") {
                val fields = mutableMapOf<String, String>()
                var image = false
                call.receiveMultipart().forEachPart { part ->
                    when (part) {
                        is PartData.FormItem -> fields[part.name.orEmpty()] = part.value
                        is PartData.FileItem -> image = true
                        else -> Unit
                    }
                    part.dispose()
                }
                val title = fields["title"]; val author = fields["authorAccountId"]
                if (title.isNullOrBlank() || author.isNullOrBlank()) return@post call.respond(HttpStatusCode.BadRequest, "title and author required")
                val id = "r${ids.getAndIncrement()}"
                reports[id] = BugReportDto(id, title, fields["description"].orEmpty(), if (image) "/reports/$id.png" else null,
                    author, 0, null, "OPEN", System.currentTimeMillis())
                call.respond(reports[id]!!)
            }
            post("/api/reports/{id}/vote") {
                val id = call.parameters["id"]!!
                val report = reports[id] ?: return@post call.respond(HttpStatusCode.NotFound, "no such report")
                val voters = reportVotes.getOrPut(id) { ConcurrentHashMap.newKeySet() }
                voters += call.request.queryParameters["accountId"] ?: return@post call.respond(HttpStatusCode.BadRequest, "accountId required")
                reports[id] = report.copy(voteCount = voters.size)
                call.respond(mapOf("voteCount" to voters.size))
            }

            get("/app-update/latest/{flavor}") {
                val u = updates[call.parameters["flavor"]] ?: return@get call.respond(HttpStatusCode.NotFound, "no build")
                call.respond(u.manifest)
            }
            post("/app-update/request-download/{flavor}/{versionCode}") {
                val key = "${call.parameters["flavor"]}/${call.parameters["versionCode"]}"
                if (updates[call.parameters["flavor"]]?.manifest?.versionCode?.toString() != call.parameters["versionCode"]) {
                    return@post call.respond(HttpStatusCode.NotFound, "no build")
                }
                val ticket = UUID.randomUUID().toString()
                tickets[ticket] = key
                call.respond(DownloadQueueResponse(ticket, 0, 0, "READY"))
            }
            get("/app-update/queue-status/{ticketId}") {
                val ticket = call.parameters["ticketId"]!!
                call.respond(DownloadQueueResponse(ticket, 0, 0, if (tickets.containsKey(ticket)) "READY" else "EXPIRED"))
            }
            post("/app-update/cancel-download/{ticketId}") {
                tickets.remove(call.parameters["ticketId"])
                call.respond(HttpStatusCode.OK, "")
            }
            get("/app-update/download/{flavor}/{versionCode}") {
                val key = "${call.parameters["flavor"]}/${call.parameters["versionCode"]}"
                val ticket = call.request.queryParameters["ticketId"]
                if (ticket == null || tickets[ticket] != key) return@get call.respond(HttpStatusCode.Forbidden, "bad ticket")
                val u = updates[call.parameters["flavor"]] ?: return@get call.respond(HttpStatusCode.NotFound, "no build")
                tickets.remove(ticket)
                call.respondBytes(u.bytes, ContentType.Application.OctetStream)
            }

            // The translation service's stand-in: it cannot translate, so it marks the text with the
            // language asked for.
            post("/translate") {
                val req = call.receive<GeminiClient.TranslateRequest>()
                call.respond(GeminiClient.TranslateResponse("[${req.targetLanguage}] ${req.text}"))
            }

            post("/companion/link") {
                val req = call.receive<LinkCompanionRequest>()
                if (!accounts.containsKey(req.accountId)) return@post call.respond(HttpStatusCode.NotFound, "unknown account")
                companions[req.accountId] = req.companionToken
                call.respond(HttpStatusCode.OK, "")
            }
        }
    }

    private suspend fun register(call: ApplicationCall) {
        val req = call.receive<RegisterAccountRequest>()
        val existing = accounts[req.accountId]
        val account = if (existing != null) {
            if (existing.identityKeyPub != req.identityKeyPub) return call.respond(HttpStatusCode.Conflict, "identity mismatch")
            val lock = existing.regLockPinHash
            if (lock != null && lock != req.regLockPinHash) return call.respond(HttpStatusCode.Locked, RegLockChallenge())
            existing.routingToken = req.routingToken
            existing
        } else {
            val invite = req.inviteSentence?.let { takeInvite(it) } ?: return call.respond(HttpStatusCode.Forbidden, "invite required")
            val master = req.isMaster || invite.inviterId == null
            Account(req.accountId, req.identityKeyPub, req.routingToken, master, invite.inviterId, chonsuUnder(invite.inviterId))
                .also { accounts[it.accountId] = it }
                .also { a -> a.parentId?.let { send(SignalingMessage.DistributionReward("server", it)) } }
        }
        val expires = System.currentTimeMillis() + CERT_TTL_MS
        val payload = "${account.accountId}|${account.identityKeyPub}|$expires"
        val sig = Signature.getInstance("Ed25519").run { initSign(certKeys.private); update(payload.toByteArray()); sign() }
        val sealed = serverCert.issue(serverKey.privateKey, account.accountId, Optional.empty(), 1,
            ECPublicKey(Base64.getDecoder().decode(account.identityKeyPub)), expires)
        val totp = if (account.isMaster) b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(("totp|" + account.accountId).toByteArray() + totpSalt)) else null
        call.respond(RegisterAccountResponse(account.accountId, "$payload|${b64.encodeToString(sig)}", totp, b64.encodeToString(sealed.serialized)))
    }

    private val totpSalt = ByteArray(16).also { SecureRandom().nextBytes(it) }

    private fun takeInvite(sentence: String): Invite? {
        val invite = invites.remove(InviteWords.normalize(sentence)) ?: return null
        return invite.takeIf { it.expiresAtMs > System.currentTimeMillis() }
    }

    private fun chonsuUnder(parentId: String?): Int = parentId?.let { (accounts[it]?.chonsu ?: 0) + 1 } ?: 0

    private fun quote(accountId: String): DistributionQuoteResponse {
        val used = distributionsUsed[accountId] ?: 0
        return DistributionQuoteResponse(accountId, used, DistributionPricing.FREE_LIMIT, DistributionPricing.HARD_CAP,
            DistributionPricing.nextCostMicroGene(used), DistributionPricing.isAllowed(used))
    }

    private fun roomInfo(room: Room) = synchronized(room) { room.info.copy(memberCount = room.members.size) }

    private fun tierOf(accountId: String): String =
        if ((paidUntil[accountId] ?: 0L) > System.currentTimeMillis()) "pro" else "free"

    private fun depositAddresses() = SubscriptionAddressesResponse(
        "bc1q-standin-${serverTag}", "0xstandin${serverTag}", "Tstandin${serverTag}")

    private val serverTag = UUID.randomUUID().toString().take(8)

    private fun slotsFor(totalSat: Long): Int {
        var slots = 0; var spent = 0L
        while (slots < BtcPricing.HARD_CAP) {
            val cost = BtcPricing.nextCostSat(slots)
            if (cost == 0L) { slots++; continue }
            if (spent + cost > totalSat) break
            spent += cost; slots++
        }
        return slots
    }

    private fun btcStatus(accountId: String): BtcStatusResponse {
        val b = btc[accountId] ?: Btc(null)
        synchronized(b) {
            val total = b.receipts.sumOf { it.amountSat }
            val slots = slotsFor(total)
            var spent = 0L
            for (i in 0 until slots) BtcPricing.nextCostSat(i).takeIf { it != Long.MAX_VALUE }?.let { spent += it }
            return BtcStatusResponse(accountId, b.address, total, slots, BtcPricing.nextCostSat(slots), total - spent,
                b.receipts.takeLast(10).reversed(), System.currentTimeMillis())
        }
    }

    private fun verifies(identityKeyPubB64: String, message: ByteArray, signatureB64: String): Boolean = runCatching {
        val decoder = Base64.getDecoder()
        ECPublicKey(decoder.decode(identityKeyPubB64)).verifySignature(message, decoder.decode(signatureB64))
    }.getOrDefault(false)

    private suspend fun send(msg: SignalingMessage) {
        val text = json.encodeToString(SignalingMessage.serializer(), msg)
        sockets[msg.to]?.let { runCatching { it.send(Frame.Text(text)) } }
    }

    private suspend fun broadcast(msg: SignalingMessage) {
        val text = json.encodeToString(SignalingMessage.serializer(), msg)
        sockets.values.forEach { runCatching { it.send(Frame.Text(text)) } }
    }

    companion object {
        private const val INVITE_TTL_MS = 7L * 24 * 60 * 60 * 1000
        private const val CERT_TTL_MS = 30L * 24 * 60 * 60 * 1000
        private const val PRO_BONUS_MICRO_GENE = 100_000_000L
    }
}

/** `main [port]`: serves on 127.0.0.1 until stopped and prints a fresh invite. */
fun main(args: Array<String>) {
    val server = StandInServer()
    val port = server.start(args.firstOrNull()?.toInt() ?: 8080)
    println("stand-in server on http://127.0.0.1:$port  invite: ${server.issueInvite()}")
    Thread.currentThread().join()
}
