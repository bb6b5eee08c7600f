package com.solrafen.messenger.ui.common

import java.security.MessageDigest

/**
 * 채팅 anon 닉네임 — SHA-256 해시 기반 결정적 형용사+명사 조합.
 * 같은 (accountId, roomId, timeBucket)는 항상 같은 결과.
 */
object AnonNickname {

    // 형용사 + 명사 목록
    private val ADJ = listOf("빠른", "느린", "용감한", "조용한", "밝은", "어두운", "강한",
                              "부드러운", "날카로운", "둥근", "높은", "낮은", "넓은", "작은",
                              "큰", "따뜻한", "차가운", "신비한", "활발한", "단단한")
    /**
     * 20 adjectives × 20 nouns give 400 names, so two accounts in one room can get the same name.
     */
    private val NOUN = listOf("늑대", "여우", "독수리", "사자", "호랑이", "곰", "사슴", "토끼",
                               "거북이", "고래", "돌고래", "펭귄", "판다", "코알라", "기린",
                               "코끼리", "나비", "청설모", "수리", "참새")

    /**
     * @param accountId 계정 식별
     * @param roomId 채팅방 ID
     * @param hourEpoch 시간 슬라이스 (1시간 단위, 매시간 새 anon)
     */
    fun generate(
        accountId: String,
        roomId: String,
        hourEpoch: Long = currentHourEpoch(),
    ): String {
        // The name changes every hour because hourEpoch is part of the seed.
        val seed = "$accountId:$roomId:$hourEpoch".toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(seed)
        // Since 256 % 20 is not 0, indices 0 to 15 each get 13 of the 256 byte values and indices
        // 16 to 19 get 12.
        val adjIdx = (digest[0].toInt() and 0xFF) % ADJ.size
        val nounIdx = (digest[4].toInt() and 0xFF) % NOUN.size
        return "${ADJ[adjIdx]} ${NOUN[nounIdx]}"
    }

    /** 현재 시간의 hour epoch (1시간 단위). */
    fun currentHourEpoch(): Long = System.currentTimeMillis() / (60 * 60 * 1000)
}
