/*
 * Creates the sync and new-message notification channels and builds the notifications posted on
 * them: an ongoing, minimum-importance notification for the foreground sync service, and a
 * high-importance notification for each incoming message. Both builders call ensureChannels first,
 * so their channel exists before a notification refers to its id. Each message notification is
 * keyed by the peer account id's hashCode. That key serves as both the PendingIntent request code
 * and the notify id, so a newer message from the same peer replaces the older one.
 */
package com.solrafen.messenger.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.solrafen.messenger.MainActivity

/**
 * 알림 채널 생성 + 포그라운드 서비스 알림 + 새 메시지 알림을 모은다.
 */
object Notifications {

    const val CHANNEL_SERVICE = "messenger.service"
    const val CHANNEL_MESSAGES = "messenger.messages"
    const val FOREGROUND_NOTIFICATION_ID = 1

    /**
     * Runs before every notification is built; if the system service is unavailable, it returns
     * without creating any channel.
     */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SERVICE,
                "동기화",
                // IMPORTANCE_MIN: 상태바 아이콘도 안 보여주고 소리가 없다.
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = "새 메시지를 폴링하기 위한 백그라운드 동기화"
                setShowBadge(false)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MESSAGES,
                "새 메시지",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "친구에게서 새 메시지 도착"
                enableVibration(true)
            }
        )
    }

    fun foregroundNotification(context: Context): Notification {
        ensureChannels(context)
        // The PRIORITY_MIN and PRIORITY_HIGH values matter only on pre-Oreo devices, where channel
        // importance does not exist.
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("Solrafen")
            .setContentText("메시지 수신 대기 중")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    private var nextMessageNotifId = 1000

    fun postMessage(
        context: Context,
        peerAccountId: String,
        peerDisplayName: String,
        text: String,
    ) {
        ensureChannels(context)
        // 알림 탭 → 앱을 열고 해당 대화로 이동시키기 위한 상대 계정 id 전달.
        val openIntent = Intent(context, com.solrafen.messenger.MainActivity::class.java).apply {
            putExtra("openConversation", peerAccountId)
            // When MainActivity is already on top, these flags deliver the intent to the existing
            // instance instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Reusing the same request code for a peer, with FLAG_UPDATE_CURRENT, refreshes that
        // peer's pending intent extras instead of creating another.
        val pi = PendingIntent.getActivity(
            context,
            peerAccountId.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(peerDisplayName)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // If the manager is missing, the built notification is simply dropped.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // 같은 친구에게서 온 알림은 하나로 묶어 덮어쓴다(친구별 최신 메시지 한 줄 유지).
        nm.notify(peerAccountId.hashCode(), notification)
    }
}
