/*
 * Stand-in for Firebase Cloud Messaging's service base class: the push server cannot be had here,
 * so nothing delivers messages or tokens; a caller (or a test) hands them to the two callbacks.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
