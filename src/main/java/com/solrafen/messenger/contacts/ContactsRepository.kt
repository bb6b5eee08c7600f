package com.solrafen.messenger.contacts

import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.solrafen.messenger.core.storage.dao.ContactDao
import com.solrafen.messenger.core.storage.entities.ContactEntity
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * 주소록 상태 관리자.
 *	- READ_CONTACTS 권한 유무 체크
 *	- 권한 허용 시 디바이스 주소록 → DB 동기화 (`syncFromDevice`)
 *	- 앱 사용자 필터
 *	- 신뢰 수준 / 차단 / 즐겨찾기 토글
 *
 * DB 접근은 ContactDao 단일 경유.
 */
@Singleton
class ContactsRepository @Inject constructor(
    private val app: Application,
    private val dao: ContactDao,
) {
    fun streamAppContacts(): Flow<List<ContactEntity>> = dao.streamAppContacts()

    fun streamUnmatched(): Flow<List<ContactEntity>> = dao.streamUnmatched()

    suspend fun toggleStar(phone: String) {
        dao.toggleStar(phone)
    }

    suspend fun toggleBlock(phone: String) {
        dao.toggleBlock(phone)
    }

    suspend fun isBlocked(accountId: String): Boolean = dao.isBlocked(accountId)

    suspend fun setTrustLevel(phone: String, level: Int) {
        dao.setTrustLevel(phone, level)
    }

    fun hasReadContactsPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            app, android.Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * 디바이스 주소록의 전화번호를 E.164로 변환 후 DB에 upsert.
     *
     * @return 읽어온 연락처 수 (matched는 여기서 항상 0).
     */
    suspend fun syncFromDevice(): SyncResult = withContext(Dispatchers.IO) {
        // The permission is checked before any query, so a denial returns zero counts with an
        // error message instead of throwing.
        if (!hasReadContactsPermission()) return@withContext SyncResult(0, 0, "READ_CONTACTS permission denied")
        val deviceContacts = ContactImporter.load(app)
        // Nothing is written when the device list is empty.
        if (deviceContacts.isEmpty()) return@withContext SyncResult(0, 0)
        // Every entity in one batch shares a single timestamp.
        val now = System.currentTimeMillis()
        // A number already stored keeps its match, star, block and trust; only name and sync time
        // are refreshed.
        val stored = dao.all().associateBy { it.phoneE164 }
        val entities = deviceContacts.map {
            stored[it.phoneE164]?.copy(displayName = it.displayName, lastSyncedAtMs = now) ?: ContactEntity(
                it.phoneE164,
                it.displayName,
                null,
                null,
                false,
                now,
            )
        }
        dao.upsertAll(entities)
        // total counts numbers after deduplication, not raw address-book rows; matching is not
        // done here, so matched is always 0.
        SyncResult(total = deviceContacts.size, matched = 0)
    }

    data class SyncResult(val total: Int, val matched: Int, val error: String? = null)
}
