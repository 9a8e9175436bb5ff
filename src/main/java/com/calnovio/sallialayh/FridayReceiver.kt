/*
 * Shows the Friday reminder set by Friday.schedule, then sets next Friday's.
 */
package com.calnovio.sallialayh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class FridayReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        if (!Prefs.fridayOn(app)) return
        Friday.show(app)
        Friday.schedule(app)
    }
}
