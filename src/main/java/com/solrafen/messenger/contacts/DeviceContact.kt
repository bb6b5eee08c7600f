package com.solrafen.messenger.contacts

/**
 * 디바이스 주소록 엔트리 (E.164 변환 후).
 */
data class DeviceContact(
    /** E.164 정규화된 번호 (예: "+821000000000"). */
    val phoneE164: String,
    val displayName: String,
    /** Discovery Hash 전체 값. */
    val phoneHashFull: String,
    /** Discovery Hash 버킷. */
    val phoneHashBucket: Int,
)
