/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved under "fcm_token" in the shared
 * preferences, and each incoming message is shown through Notifs.post.
 */
package com.calnovio.sallialayh

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// يعرض إشعارات FCM الواردة، ويحفظ رمز الجهاز
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        try { Prefs.sp(this).edit().putString("fcm_token", token).apply() } catch (e: Exception) {}
    }
    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title ?: message.data["title"] ?: "\u0635\u0644\u0650\u0651 \u0639\u0644\u064a\u0647 \ufdfa"
        // Title and body come first from the notification payload, then from the data map. A
        // message with no body is dropped, while a missing title falls back to a fixed string.
        val body = message.notification?.body ?: message.data["body"] ?: return
        Notifs.post(this, 70, Update.CH, title, body, body, 0, -1, Inbox.IMPORTANT)
    }
}
