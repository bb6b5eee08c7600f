/*
 * Backs the settings screen by exposing profile, identity secret, wallet tier, security flags and
 * subscription data as StateFlows, and runs each user action in viewModelScope. Most remote
 * actions first await identityRepo.bootstrap() for the account id, then call an HTTP client and
 * report the outcome through a nullable message flow. Each message flow (regLockStatus,
 * companionStatus, subscriptionMessage) holds one result until the screen calls its consume
 * method, which resets it to null. Sticker import decodes, downsizes and WebP-encodes images on
 * the IO dispatcher before storing them, while security toggles write straight through to AppLock
 * or the messaging facade.
 */
package com.solrafen.messenger.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrafen.messenger.security.AppLock
import com.solrafen.messenger.shared.PricingResponse
import com.solrafen.messenger.shared.ShopPurchaseRequest
import com.solrafen.messenger.shared.SubscriptionStatusResponse
import com.solrafen.messenger.ui.common.coinTierFromMicro
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * ownIdentityDao is a plain constructor parameter because it is only used to build masterSecretB64
 * at construction.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
	private val identityRepo: com.solrafen.messenger.core.crypto.IdentityRepository,
	ownIdentityDao: com.solrafen.messenger.core.storage.dao.OwnIdentityDao,
	private val appLock: AppLock,
	private val messagingFacade: com.solrafen.messenger.bootstrap.MessagingFacade,
	private val companionBridge: com.solrafen.messenger.companion.CompanionBridge,
	private val companionHttp: com.solrafen.messenger.core.network.CompanionHttpClient,
	private val stickerRepo: com.solrafen.messenger.core.storage.StickerRepository,
	private val identityHttp: com.solrafen.messenger.core.network.IdentityHttpClient,
	private val walletDao: com.solrafen.messenger.core.storage.dao.WalletDao,
	private val subscriptionHttp: com.solrafen.messenger.core.network.SubscriptionHttpClient,
) : ViewModel() {

	// Sealed sender flag, initialised from the facade.
	private val _useSealedSender = MutableStateFlow(messagingFacade.useSealedSender)
	/**
	 * The initial value is read once, so this flow only follows changes made through
	 * setUseSealedSender.
	 */
	val useSealedSender: StateFlow<Boolean> = _useSealedSender
	// Registration Lock: true when a PIN hash is set.
	private val _regLockEnabled = MutableStateFlow<Boolean>(false)
	val regLockEnabled: StateFlow<Boolean> = _regLockEnabled.asStateFlow()

	/** Status shown after setRegLock completes; null when not set or already consumed. */
	private val _regLockStatus = MutableStateFlow<String?>(null)
	val regLockStatus: StateFlow<String?> = _regLockStatus.asStateFlow()

	/**
	 * Because the flow is shared eagerly with a null start value, the UI sees null until the
	 * repository's first emission.
	 */
	val profile = identityRepo.streamProfile()
		.stateIn(viewModelScope, SharingStarted.Eagerly, null)

	// Master TOTP secret of the own identity.
	val masterSecretB64: StateFlow<String?> = ownIdentityDao.stream()
		.map { it?.masterTotpSecretB64 }
		.stateIn(viewModelScope, SharingStarted.Eagerly, null)

	// Coin tier derived from the wallet balance.
	val walletTier: StateFlow<Int> = walletDao.stream()
		.map { coinTierFromMicro(it?.balanceMicroGene ?: 0L) }
		.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

	val downloadBaseUrl: String = "https://downloads.example"

	init {
		// The result is discarded here, and each action calls bootstrap() again to get the account
		// id rather than relying on this call having finished.
		viewModelScope.launch { identityRepo.bootstrap() }
	}

	private val _companionStatus = MutableStateFlow<String?>(null)
	val companionStatus: StateFlow<String?> = _companionStatus.asStateFlow()

	// Subscription state
	private val _subscriptionStatus = MutableStateFlow<SubscriptionStatusResponse?>(null)
	val subscriptionStatus: StateFlow<SubscriptionStatusResponse?> = _subscriptionStatus.asStateFlow()

	private val _pricing = MutableStateFlow<PricingResponse?>(null)
	val pricing: StateFlow<PricingResponse?> = _pricing.asStateFlow()

	private val _subscriptionMessage = MutableStateFlow<String?>(null)
	val subscriptionMessage: StateFlow<String?> = _subscriptionMessage.asStateFlow()

	private val _pendingMemoCode = MutableStateFlow<String?>(null)
	/**
	 * This is set only from the initiate response, and nothing in this class clears it.
	 */
	val pendingMemoCode: StateFlow<String?> = _pendingMemoCode.asStateFlow()

	/** Adds (name, base64) pairs as stickers. */
	fun importPhotosAsStickers(photos: List<Pair<String, String>>) {
		viewModelScope.launch {
			// If addSticker throws, the coroutine ends and the remaining photos are not imported.
			for ((uri, base64) in photos) {
				// The name lowercases the text and replaces only spaces, so "My Cat" becomes ":my
				// cat:" with an underscore, i.e. ":my_cat:".
				stickerRepo.addSticker(
					id = java.util.UUID.randomUUID().toString(),
					name = ":${uri.lowercase().replace(" ", "_")}:",
					pngBase64 = base64,
					sourceUri = uri,
				)
			}
		}
	}

	/**
	 * Imports URIs as stickers: reads the bytes via ContentResolver, scales
	 * to at most 512 px, compresses to WebP and stores them.
	 */
	fun importUrisAsStickers(context: android.content.Context, uris: List<android.net.Uri>) {
		viewModelScope.launch {
			for (uri in uris) {
				// A null result means the stream could not be opened or decoded, and that uri is
				// skipped.
				val b64 = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
					compressSticker(context, uri)
				} ?: continue
				// When the uri has no last path segment, the fixed fallback name is used, and that
				// same text is stored as sourceUri.
				val name = uri.lastPathSegment ?: "sticker"
				stickerRepo.addSticker(
					id = java.util.UUID.randomUUID().toString(),
					name = ":${name.lowercase().replace(" ", "_")}:",
					pngBase64 = b64,
					sourceUri = name,
				)
			}
		}
	}

	private fun compressSticker(context: android.content.Context, uri: android.net.Uri): String? {
		val stream = context.contentResolver.openInputStream(uri) ?: return null
		var bmp = stream.use { android.graphics.BitmapFactory.decodeStream(it) } ?: return null
		// The longer side is capped at 512. For example, 2048x1024 gives scale 0.25 and a 512x256
		// result, while 300x200 gives 512/300 > 1, clamped to 1, so no rescale happens.
		val scale = minOf(1f, 512f / maxOf(bmp.width, bmp.height))
		if (scale < 1f) {
			val w = (bmp.width * scale).toInt()
			val h = (bmp.height * scale).toInt()
			bmp = android.graphics.Bitmap.createScaledBitmap(bmp, w, h, true)
		}
		val out = java.io.ByteArrayOutputStream()
		// The data is encoded as lossless WebP, then Base64 with NO_WRAP so the string contains no
		// line breaks.
		bmp.compress(android.graphics.Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out)
		return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
	}

	// ── Security flags ───────────────────────────────────────────────

	fun setUseSealedSender(enabled: Boolean) {
		// The facade is updated before the flow, so observers never see a value the facade does
		// not hold yet.
		messagingFacade.useSealedSender = enabled
		_useSealedSender.value = enabled
	}
	/**
	 * This reads AppLock on every access and is not observable, so the UI must re-read it to see
	 * changes.
	 */
	val lockEnabled: Boolean get() = appLock.isEnabled()
	fun setPin(pin: String) = appLock.setPin(pin)
	var screenshotBlocked: Boolean
		get() = appLock.screenshotBlocked
		set(value) { appLock.screenshotBlocked = value }
	var relayCallsEnabled: Boolean
		get() = appLock.relayCallsEnabled
		set(value) { appLock.relayCallsEnabled = value }

	fun consumeRegLockStatus() { _regLockStatus.value = null }

	/** Loads whether a Registration Lock PIN hash is stored locally. */
	fun loadRegLockState() {
		viewModelScope.launch {
			// Only the presence of the hash matters here; the hash itself is never exposed.
			val stored = identityRepo.getRegLockPinHash()
			_regLockEnabled.value = stored != null
		}
	}

	/** Sends the PIN's PBKDF2 hash, salted with the account id, to the server and stores it
	 *  locally. Pass null to disable. */
	fun setRegLock(pin: String?) {
		viewModelScope.launch {
			try {
				val accountId = identityRepo.bootstrap().accountId
				// A null pin yields a null hash, which is sent to the server and stored locally to
				// disable the lock. A non-null pin is hashed with the account id's UTF-8 bytes as
				// salt.
				val hashHex = pin?.let { com.solrafen.messenger.ui.common.HashUtils.pbkdf2(it, accountId.toByteArray(Charsets.UTF_8)) }
				// The server is updated first, so if this request throws, the local hash and
				// regLockEnabled stay unchanged and only the failure status is set.
				identityHttp.setRegLock(accountId, hashHex)
				identityRepo.setRegLockPinHash(hashHex)
				_regLockEnabled.value = hashHex != null
				_regLockStatus.value = when {
					hashHex != null -> "등록 잠금이 설정되었습니다."
					else -> "등록 잠금이 해제되었습니다."
				}
			} catch (e: Throwable) {
				// Any Throwable from bootstrap, hashing, the request or local storage ends up
				// here, with its message appended.
				_regLockStatus.value = "등록 잠금 설정 실패: ${e.message}"
			}
		}
	}

	fun updateProfile(name: String, status: String) {
		viewModelScope.launch { identityRepo.updateProfile(name, status) }
	}

	fun updateStatusEmoji(emoji: String?) {
		viewModelScope.launch { messagingFacade.updateMyStatus(emoji) }
	}

	// Pairs with a PC companion from a scanned QR payload.
	fun pairWithQr(qrPayload: String) {
		viewModelScope.launch {
			runCatching {
				// Parse errors from a malformed payload reach onFailure and are shown as the
				// failure status.
				val pairing = parseBridgePairing(qrPayload)
				companionBridge.pair(pairing)
				// Also link the companion token to this account on the server.
				val accountId = identityRepo.bootstrap().accountId
				// If linking fails after pair() succeeded, the bridge stays paired while the
				// status reports failure.
				companionHttp.link(accountId, pairing.companionToken)
				_companionStatus.value = "PC와 연동됨"
			}.onFailure { e ->
				_companionStatus.value = "연동 실패: ${e.message}"
			}
		}
	}

	fun consumeCompanionStatus() { _companionStatus.value = null }

	fun consumeSubscriptionMessage() { _subscriptionMessage.value = null }

	fun loadSubscription() {
		viewModelScope.launch {
			runCatching {
				val accountId = identityRepo.bootstrap().accountId
				// Status is assigned before pricing is fetched, so if pricing() fails, the new
				// status remains, pricing keeps its old value, and the error message is shown.
				_subscriptionStatus.value = subscriptionHttp.status(accountId)
				_pricing.value = subscriptionHttp.pricing()
			}.onFailure { e ->
				_subscriptionMessage.value = "구독 정보 로드 실패: ${e.message}"
			}
		}
	}

	fun initiateSubscription() {
		viewModelScope.launch {
			runCatching {
				val accountId = identityRepo.bootstrap().accountId
				val resp = subscriptionHttp.initiate(accountId)
				_pendingMemoCode.value = resp.code
				// Each non-null address adds one line, and absent addresses are skipped.
				val addrInfo = buildString {
					resp.btcAddress?.let { append("BTC: $it\n") }
					resp.ethAddress?.let { append("ETH (native, memo 지원): $it\n") }
					resp.ethAddress?.let { append("USDT/USDC (ERC-20, memo 불필요): $it\n") }
					resp.tronAddress?.let { append("USDT (TRC-20, memo 지원): $it\n") }
				}
				_subscriptionMessage.value = "입금 주소:\n$addrInfo\n메모 코드: ${resp.code}\n10분 내 송금 후 자동 적용됩니다."
			}.onFailure { e ->
				_subscriptionMessage.value = "구독 세션 생성 실패: ${e.message}"
			}
		}
	}

	fun shopPurchase(itemType: String, itemId: String? = null) {
		viewModelScope.launch {
			runCatching {
				val accountId = identityRepo.bootstrap().accountId
				val resp = subscriptionHttp.shopPurchase(ShopPurchaseRequest(accountId, itemType, itemId))
				// The balance is converted from micro units by dividing by 1,000,000, so 5,000,000
				// shows as 5.
				_subscriptionMessage.value = if (resp.success)
					"구매 완료! 잔액: ${resp.newBalanceMicroGene / 1_000_000}G"
				else
					"구매 실패: ${resp.message}"
				// The refresh runs only after success, and any failure in it overwrites the
				// purchase message with the load-failure text.
				if (resp.success) loadSubscription()
			}.onFailure { e ->
				_subscriptionMessage.value = "구매 실패: ${e.message}"
			}
		}
	}

	/**
	 * The payload is split on "&", with the key taken before the first "=" and the value after it.
	 * For duplicate keys, associate keeps the last value.
	 */
	private fun parseBridgePairing(payload: String): com.solrafen.messenger.companion.BridgePairing {
		// Format: gbmsg://pair?ip=<ip>&port=<port>&secret=<b64url>&token=<token>
		val p = payload.removePrefix("gbmsg://pair?")
			.split("&")
			.associate { part -> part.substringBefore("=") to part.substringAfter("=") }
		// A missing key throws IllegalStateException from error(), a non-numeric port throws
		// NumberFormatException, and an invalid URL-safe Base64 secret throws
		// IllegalArgumentException.
		return com.solrafen.messenger.companion.BridgePairing(
			ip = p["ip"] ?: error("missing ip"),
			port = (p["port"] ?: error("missing port")).toInt(),
			secret = java.util.Base64.getUrlDecoder().decode(p["secret"] ?: error("missing secret")),
			companionToken = p["token"] ?: error("missing token"),
		)
	}
}
