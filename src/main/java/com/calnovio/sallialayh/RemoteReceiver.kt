/*
 * Runs Update.checkQuiet on a background thread whenever the broadcast arrives, keeping the
 * receiver alive with goAsync until the check ends.
 */
package com.calnovio.sallialayh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * عند استقبال البثّ يُنفّذ فحص التحديث بصمت في الخلفيّة عبر goAsync.
 */
class RemoteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // finish in the finally block releases the pending result even when the check throws.
        val pending = goAsync()
        Thread {
            try { Update.checkQuiet(context.applicationContext) } catch (_: Exception) {
            } finally { pending.finish() }
        }.start()
    }
}
