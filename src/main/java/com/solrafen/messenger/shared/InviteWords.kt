package com.solrafen.messenger.shared

import java.security.SecureRandom

/**
 * Generator for easy-to-recall invite words.
 *
 * Format: `KR EN KR EN` (space-separated), picked from [KOREAN] and [ENGLISH].
 */
object InviteWords {

    /** Korean nouns. */
    private val KOREAN = arrayOf(
        "사과",       // apple
        "강아지",     // puppy
        "고양이",     // kitten / cat
        "푸른하늘",   // blue sky
        "바다",       // ocean
        "산봉우리",   // mountain peak
        "별빛",       // star light
        "보름달",     // full moon
        "꽃잎",       // petal
        "참나무",     // oak tree
        "책장",       // bookshelf
        "의자",       // chair
        "학교",       // school
        "친구",       // friend
        "가족",       // family
        "우리집",     // our home
        "골목길",     // alley
        "봄비",       // spring rain
        "흰눈",       // white snow
        "산들바람",   // gentle breeze
        "햇살",       // sunshine
        "달콤한꿈",   // sweet dream
        "이른봄",     // early spring
        "한여름",     // mid-summer
        "단풍",       // autumn leaves
    )

    /** English nouns. */
    private val ENGLISH = arrayOf(
        "apple", "puppy", "kitten", "ocean", "river", "mountain",
        "starlight", "fullmoon", "blossom", "forest", "library", "garden",
        "campus", "buddy", "family", "cottage", "alley", "shower",
        "snowflake", "breeze", "sunshine", "dream", "springtime", "summer",
        "autumn",
    )

    /**
     * Build a single invite sentence.
     *
     * Format: `KR EN KR EN` — Korean and English words alternating.
     *
     * @param rng Source of randomness.
     */
    fun random(rng: SecureRandom = SecureRandom()): String {
        // Each draw is independent, so both Korean slots, or both English slots, can hold the same
        // word. With 25 words per list there are 25^4 = 390,625 sentences.
        val kr1 = KOREAN[rng.nextInt(KOREAN.size)]
        val en1 = ENGLISH[rng.nextInt(ENGLISH.size)]
        val kr2 = KOREAN[rng.nextInt(KOREAN.size)]
        val en2 = ENGLISH[rng.nextInt(ENGLISH.size)]
        // No listed word contains whitespace, so normalize() returns this string unchanged.
        return "$kr1 $en1 $kr2 $en2"
    }

    /**
     * Canonicalizes invite words: trims the sentence and collapses
     * runs of whitespace into single spaces.
     */
    fun normalize(sentence: String): String {
        // Case is kept, so "Apple" and "apple" differ. Blank input yields an empty string.
        val trimmed = sentence.trim()
        return trimmed.split(Regex("\\s+")).joinToString(" ")
    }
}
