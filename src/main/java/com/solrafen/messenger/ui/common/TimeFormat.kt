/*
 * Labels a millisecond timestamp by its age against now, using two formatters fixed to the Korea
 * locale.
 */
package com.solrafen.messenger.ui.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 채팅/목록에서 쓰는 짧은 시간 표현. */
object TimeFormat {
    private val timeOfDay = SimpleDateFormat("HH:mm", Locale.KOREA)
    private val dateAndTime = SimpleDateFormat("M월 d일 HH:mm", Locale.KOREA)

    fun shortRelative(timestampMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        val diff = nowMs - timestampMs
        return when {
            // A future timestamp gives a negative diff and also lands here.
            diff < 60_000L -> "방금"
            // Integer division floors: 150,000 ms shows 2 minutes.
            diff < 3_600_000L -> "${diff / 60_000L}분 전"
            diff < 86_400_000L -> timeOfDay.format(Date(timestampMs))
            else -> dateAndTime.format(Date(timestampMs))
        }
    }

    fun timeOnly(timestampMs: Long): String = timeOfDay.format(Date(timestampMs))
}
