/*
 * Subscribes the device to the Firebase Cloud Messaging topic TOPIC; any exception from the call
 * is swallowed.
 */
package com.calnovio.sallialayh

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

// يسجّل الجهاز في موضوع "all" عبر Firebase
object Push {
    const val TOPIC = "all"
    fun start(c: Context) {
        try { FirebaseMessaging.getInstance().subscribeToTopic(TOPIC) } catch (e: Exception) {}
    }
}
