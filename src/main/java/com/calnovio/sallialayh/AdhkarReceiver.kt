/*
 * Shows the morning or evening adhkar reminder named by the "evening" extra, then sets the next.
 */
package com.calnovio.sallialayh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AdhkarReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val evening = intent.getBooleanExtra("evening", false)
        if (!AdhkarRemind.on(app, evening)) return
        AdhkarRemind.show(app, evening)
        AdhkarRemind.schedule(app, evening)
    }
}
