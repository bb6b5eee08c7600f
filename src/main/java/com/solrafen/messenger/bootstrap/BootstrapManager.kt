/*
 * Brings the device's own identity to a registered state. It loads the local identity, asks the
 * server whether a stored registration still holds, registers when it does not, and then
 * generates, stores and uploads the first prekeys. ensureBootstrapped is the only public entry
 * that drives this flow: it serializes callers through a mutex and records success in a flag, so
 * later calls only reread the account id. registerAccount makes the server call and maps its
 * errors. It checks the two certificates in the response only for logging and caching, and it
 * calls markRegistered last, after the prekey upload has returned.
 */
package com.solrafen.messenger.bootstrap

import android.util.Base64
import android.util.Log
import com.solrafen.messenger.core.crypto.BootstrappedIdentity
import com.solrafen.messenger.core.crypto.IdentityRepository
import com.solrafen.messenger.core.crypto.PreKeyManager
import com.solrafen.messenger.core.crypto.SealedSenderManager
import com.solrafen.messenger.core.crypto.SenderCertVerifier
import com.solrafen.messenger.core.network.IdentityHttpClient
import com.solrafen.messenger.core.network.PreKeyHttpClient
import com.solrafen.messenger.core.storage.dao.OwnIdentityDao
import com.solrafen.messenger.core.storage.dao.SignalKeyDao
import com.solrafen.messenger.core.storage.entities.SignalKyberPreKeyEntity
import com.solrafen.messenger.core.storage.entities.SignalPreKeyEntity
import com.solrafen.messenger.core.storage.entities.SignalSignedPreKeyEntity
import com.solrafen.messenger.shared.KyberPreKeyDto
import com.solrafen.messenger.shared.OneTimePreKeyDto
import com.solrafen.messenger.shared.PreKeyBundleUpload
import com.solrafen.messenger.shared.RegisterAccountRequest
import com.solrafen.messenger.shared.RegisterAccountResponse
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.state.KyberPreKeyRecord

/**
 * Bootstrap & registration orchestration.
 *
 * Flow:
 *   1. 로컬 Identity 부트스트랩
 *   2. 서버 등록 (필요 시)
 *   3. 초기 prekey (SPK + 50 OPK + 50 Kyber) 로컬 저장 후 업로드
 *   4. 등록 완료 표시
 */
@Singleton
class BootstrapManager @Inject constructor(
    private val identityRepo: IdentityRepository,
    private val signalKeyDao: SignalKeyDao,
    private val identityHttp: IdentityHttpClient,
    private val preKeyHttp: PreKeyHttpClient,
    private val ownIdentityDao: OwnIdentityDao,
) {
    /**
     * Held for the whole bootstrap, so two concurrent callers cannot both register or both
     * generate prekeys with the same ids.
     */
    private val mutex = Mutex()

    /**
     * Set only after bootstrapAndRegister returns normally. A failed run leaves it false, so the
     * next call repeats the whole flow.
     */
    @Volatile private var done = false

    /** First launch 여부 — 서버에 미등록 시 true. */
    suspend fun isFirstLaunch(): Boolean = !identityRepo.bootstrap().registeredOnServer

    /**
     * 부트스트랩 best-effort. 성공/실패 값을 반환하며, 실패 시 이유를 로그에 남긴다.
     */
    suspend fun ensureBootstrapped(inviteSentence: String? = null): Result<String> =
        mutex.withLock {
            // Once done is set, the server lookup and registration are skipped, but bootstrap() is
            // still called to obtain the account id.
            if (done) {
                val state = identityRepo.bootstrap()
                return@withLock Result.success(state.accountId)
            }
            // Any exception, including the reg_lock_required error raised in registerAccount,
            // comes back as a failed Result instead of propagating.
            runCatching { bootstrapAndRegister(inviteSentence) }
                .onFailure { Log.w("Bootstrap", "ensureBootstrapped failed: ${it.message}", it) }
        }

    private suspend fun bootstrapAndRegister(inviteSentence: String?): String {
        var state = identityRepo.bootstrap()
        Log.i(
            "Bootstrap",
            "accountId=${state.accountId} routing=${state.routingToken} registered=${state.registeredOnServer}",
        )

        // 저장소에 등록 완료로 적혀 있어도 서버가 계정을 모를 수 있다.
        // 서버가 계정을 모른다고(404) 답하면 미등록으로 되돌리고 다시 등록한다.
        // lookup 이 실패하면(오프라인, 시간 초과) 등록된 것으로 둔다.
        if (state.registeredOnServer) {
            // There are three outcomes. A lookup that returns a value maps to true, a null answer
            // maps to false, and a thrown exception falls back to true.
            val onServer = runCatching { identityHttp.lookup(state.accountId) }.map { it != null }.getOrDefault(true)
            if (!onServer) {
                Log.w("Bootstrap", "registered locally but server forgot — re-registering")
                identityRepo.markUnregistered()
                // Rereading after markUnregistered yields a state whose registeredOnServer is
                // false, so the branch below runs.
                state = identityRepo.bootstrap()
            }
        }

        if (!state.registeredOnServer) {
            registerAccount(state, inviteSentence)
            Log.i("Bootstrap", "registration + prekey upload SUCCESS for ${state.accountId}")
        }

        // Reached only when the lookup and any registration and prekey upload finished without
        // throwing.
        done = true
        return state.accountId
    }

    private suspend fun registerAccount(state: BootstrappedIdentity, inviteSentence: String?) {
        // Encoded once and reused, both in the register request and in the prekey bundle.
        val identityB64 = state.identityKeyPair.publicKey.serialize().base64()
        // 등록 잠금 PIN 해시를 함께 전송한다.
        val regLockHash = identityRepo.getRegLockPinHash()
        val response = try {
            registerAccountRequest(state, identityB64, regLockHash, inviteSentence)
        } catch (e: Throwable) {
            // 등록 실패 응답을 구분해 오류로 매핑한다.
            val msg = e.message
            // The error kind is chosen by searching the exception message for status digits. A
            // message with "423" becomes reg_lock_required, one with "403" triggers the invite
            // retry, and anything else is rethrown. Because 423 is tested first, a message
            // containing both numbers maps to the PIN error.
            when {
                msg != null && msg.contains("423") ->
                    throw IllegalStateException("reg_lock_required: 등록 잠금 PIN이 필요합니다.")
                msg != null && msg.contains("403") -> {
                    // 초대코드가 거절되면 서버의 dev-invite 로 초대코드를 얻어 1회 재시도한다.
                    // 얻지 못하면 원래 오류를 그대로 올린다.
                    Log.w("Bootstrap", "register 403 (invite required) → fetching dev invite and retrying")
                    // A null invite rethrows the original 403 error. If the retry request also
                    // fails, that new exception escapes without any further mapping.
                    val fallback = identityHttp.fetchDevInvite() ?: throw e
                    registerAccountRequest(state, identityB64, regLockHash, fallback)
                }
                else -> throw e
            }
        }

        // ── 서버 발급 SenderCert 로컬 검증 ──────────────────────────
        // 응답에 담긴 cert를 서버의 SenderCert publicKey 로 검증한다.
        // 이 단계에서는 검증 결과를 로깅만 한다.
        runCatching {
            // Runs inside runCatching, so a failed key fetch or a verifier exception is only
            // logged and registration continues.
            val trustRootPub = identityHttp.fetchSenderCertPublicKey()
            val verifier = SenderCertVerifier(trustRootPub)
            // Every outcome is only logged. This certificate is never stored, whatever the result.
            when (val r = verifier.verify(response.serverIssuedSenderCertificate)) {
                is SenderCertVerifier.Result.Valid ->
                    Log.i("Bootstrap", "legacy sender cert OK: accountId=${r.parsed.accountId} expires=${r.parsed.expiresAtMs}")
                SenderCertVerifier.Result.BadSignature ->
                    Log.w("Bootstrap", "legacy sender cert signature invalid")
                SenderCertVerifier.Result.MalformedCert ->
                    Log.w("Bootstrap", "legacy sender cert malformed")
                is SenderCertVerifier.Result.Expired ->
                    Log.w("Bootstrap", "legacy sender cert expired at ${r.expiresAtMs}")
            }
        }.onFailure {
            Log.w("Bootstrap", "legacy cert verification skipped: ${it.message}")
        }

        // ── Sealed Sender 봉투 인증서 검증 ───────────────
        // 응답의 sealed sender cert 를 trust root pub 로 검증한 뒤, 유효하면
        // trust root 와 cert 를 로컬에 캐시한다.
        //
        // 검증 실패 시 로깅만 하고 throw 하지 않음.
        val sealedCertB64 = response.sealedSenderCertB64
        // When the response carries no sealed cert, validation and caching are skipped and
        // anything cached earlier stays as it was.
        if (sealedCertB64 != null) {
            runCatching {
                val trustRootPubB64 = identityHttp.fetchTrustRootPublicKey()
                // Both strings are decoded with NO_WRAP. A malformed string throws, and the
                // surrounding runCatching catches it.
                val trustRoot = Base64.decode(trustRootPubB64, Base64.NO_WRAP)
                val sealedBytes = Base64.decode(sealedCertB64, Base64.NO_WRAP)
                when (val r = SealedSenderManager(trustRoot, sealedBytes).validate()) {
                    is SealedSenderManager.Result.Valid -> {
                        Log.i("Bootstrap", "F-5c sealed cert OK: sender=${r.cert.sender} expires=${r.cert.expiration}")
                        // 캐시 — 후속 송신 경로가 사용.
                        ownIdentityDao.updateTrustRootPub(trustRoot)
                        val now = System.currentTimeMillis()
                        ownIdentityDao.updateSealedSenderCert(sealedBytes, now)
                    }
                    is SealedSenderManager.Result.Invalid ->
                        Log.w("Bootstrap", "F-5c sealed cert invalid: ${r.reason}")
                }
            }.onFailure {
                Log.w("Bootstrap", "F-5c cert verification skipped: ${it.message}")
            }
        }

        // A master account gets its TOTP secret with the registration.
        response.masterTotpSecretB64?.let { ownIdentityDao.updateMasterSecret(it) }
        // Prekeys are uploaded before markRegistered. If the upload throws, the local state stays
        // unregistered and the next ensureBootstrapped sends the register request again.
        uploadInitialPreKeys(state.identityKeyPair, state.accountId, state.registrationId, identityB64)
        identityRepo.markRegistered()
    }

    /**
     * isMaster is always false. The first attempt and the 403 retry differ only in inviteSentence.
     */
    private fun buildRegisterAccountRequest(
        state: BootstrappedIdentity,
        identityB64: String,
        regLockHash: String?,
        inviteSentence: String?,
    ): RegisterAccountRequest = RegisterAccountRequest(
        accountId = state.accountId,
        identityKeyPub = identityB64,
        routingToken = state.routingToken,
        isMaster = false,
        inviteSentence = inviteSentence,
        regLockPinHash = regLockHash,
    )

    /** 계정 등록 요청. 403 재시도 로직은 registerAccount 가 담당. */
    private suspend fun registerAccountRequest(
        state: BootstrappedIdentity,
        identityB64: String,
        regLockHash: String?,
        inviteSentence: String?,
    ): RegisterAccountResponse =
        identityHttp.register(buildRegisterAccountRequest(state, identityB64, regLockHash, inviteSentence))

    /**
     * SPK, OPK, Kyber prekey 를 생성해 로컬 SignalKeyDao 에 저장한 뒤 서버에 업로드한다.
     */
    private suspend fun uploadInitialPreKeys(
        identityKeyPair: IdentityKeyPair,
        accountId: String,
        registrationId: Int,
        identityB64: String,
    ) {
        // The signed prekey id is fixed at 1 and the Kyber ids run from 1 to 50, so every call to
        // this method reuses the same ids.
        val spk = PreKeyManager.generateSignedPreKey(identityKeyPair, signedPreKeyId = 1)
        signalKeyDao.putSignedPreKey(SignalSignedPreKeyEntity(spk.id, spk.serialize()))

        val opks = PreKeyManager.generateOneTimePreKeys(start = 1, count = 50)
        for (opk in opks) {
            // Each private record is saved locally before anything is uploaded, so it exists by
            // the time a peer can fetch the matching public key.
            signalKeyDao.putPreKey(SignalPreKeyEntity(opk.id, opk.serialize()))
        }

        // Kyber prekeys
        val kyberRecords = mutableListOf<Triple<Int, String, String>>() // id, publicKey, signature
        for (id in 1..50) {
            val kp = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
            // The identity private key signs the serialized Kyber public key. The same signature
            // goes into the stored record and into the upload.
            val sig = identityKeyPair.privateKey.calculateSignature(kp.publicKey.serialize())
            // The time is read separately for each of the 50 keys, so their creation timestamps
            // can differ slightly.
            val nowMs = System.currentTimeMillis()
            val record = KyberPreKeyRecord(id, nowMs, kp, sig)
            signalKeyDao.putKyberPreKey(SignalKyberPreKeyEntity(id, record.serialize()))
            kyberRecords.add(
                Triple(
                    id,
                    kp.publicKey.serialize().base64(),
                    sig.base64(),
                )
            )
        }

        // Only public keys and signatures go into the bundle; the private halves stay in
        // SignalKeyDao.
        val payload = PreKeyBundleUpload(
            accountId = accountId,
            registrationId = registrationId,
            identityKeyPub = identityB64,
            signedPreKeyId = spk.id,
            signedPreKeyPub = spk.keyPair.publicKey.serialize().base64(),
            signedPreKeySignature = spk.signature.base64(),
            oneTimePreKeys = opks.map {
                OneTimePreKeyDto(it.id, it.keyPair.publicKey.serialize().base64())
            },
            kyberPreKeys = kyberRecords.map {
                // The Triple fields are passed positionally as id, public key, then signature.
                KyberPreKeyDto(it.first, it.second, it.third)
            },
        )

        // Called after all local writes; an exception here leaves registerAccount before
        // markRegistered.
        preKeyHttp.upload(payload)
    }

    /**
     * NO_WRAP yields a single line with no line breaks, the form every base64 field here uses.
     */
    private fun ByteArray.base64() = Base64.encodeToString(this, Base64.NO_WRAP)
    /**
     * Returns the base64 of a SHA-256 digest: 32 bytes encode to 44 characters, including one
     * padding sign.
     */
    private fun ByteArray.sha256B64(): String {
        val md = MessageDigest.getInstance("SHA-256")
        return Base64.encodeToString(md.digest(this), Base64.NO_WRAP)
    }
}
