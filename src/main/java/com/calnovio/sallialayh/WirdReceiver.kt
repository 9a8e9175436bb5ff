/*
 * Shows the daily wird reminder set by Wird.schedule, then sets tomorrow's.
 */
package com.calnovio.sallialayh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WirdReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        if (!Wird.on(app)) return
        Wird.show(app)
        Wird.schedule(app)
    }
}
