package com.solrafen.messenger.service

import android.content.Intent
import android.util.Log
import com.solrafen.messenger.MessengerApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM(Firebase Cloud Messaging) 수신 서비스
 *
 * - 토큰 갱신은 [MessengerApp]에 전달한다.
 * - 데이터 푸시는 종류와 상관없이 [MessageSyncService]를 깨워 즉시 한 번 폴링시킨다.
 */
class FcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Only the first 16 characters reach the log.
        Log.i(TAG, "FCM token refreshed: ${token.take(16)}...")
        (application as? MessengerApp)?.onFcmTokenRefreshed(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The type is only logged. Every push triggers the same poll.
        val type = message.data["type"]
        Log.d(TAG, "FCM data push: type=$type")
        // 앱을 깨워 동기화를 즉시 한 번 돌린다.
        val intent = Intent(this, MessageSyncService::class.java).apply {
            action = "com.solrafen.messenger.POLL_NOW"
        }
        startService(intent)
    }

    companion object { private const val TAG = "FcmService" }
}
