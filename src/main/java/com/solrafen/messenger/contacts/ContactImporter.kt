/*
 * Reads phone numbers and display names from the device contacts provider and normalizes each
 * number to E.164 using the given default region. Each number then gets a discovery hash. Rows
 * without a number or name, or that fail normalization, are skipped, and the first row seen for
 * each E.164 number wins.
 */
package com.solrafen.messenger.contacts

import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import com.solrafen.messenger.core.discovery.DiscoveryHasher
import com.solrafen.messenger.core.discovery.PhoneNormalizer

/**
 * 디바이스 주소록에서 전화번호+이름을 읽어와 E.164 + discoveryHash로 변환.
 */
object ContactImporter {

    /**
     * @param defaultRegion 로컬 번호 정규화에 쓰는 기본 지역 코드 (예: "KR")
     * @return 번호별로 중복 제거되고 표시 이름 순으로 정렬된 DeviceContact 리스트.
     */
    fun load(context: Context, defaultRegion: String = "KR"): List<DeviceContact> {
        val cursor: Cursor? = context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ),
            null, null, null,
        )
        // A null cursor from the content resolver yields an empty list rather than an error.
        cursor ?: return emptyList()
        val result = LinkedHashMap<String, DeviceContact>()  // e164 dedupe
        cursor.use { c ->
            val numIdx = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val nameIdx = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            while (c.moveToNext()) {
                val raw = c.getString(numIdx) ?: continue
                val name = c.getString(nameIdx) ?: continue
                val e164 = PhoneNormalizer.toE164(raw, defaultRegion) ?: continue
                // For a duplicate number, the earlier row's name is kept and hashing is skipped.
                if (result.containsKey(e164)) continue
                val (hashFull, hashBucket) = DiscoveryHasher.hash(e164)
                result[e164] = DeviceContact(
                    phoneE164 = e164,
                    displayName = name,
                    phoneHashFull = hashFull,
                    phoneHashBucket = hashBucket,
                )
            }
        }
        // The sort is stable, so contacts with the same name stay in cursor order.
        return result.values.sortedBy { it.displayName }
    }
}
