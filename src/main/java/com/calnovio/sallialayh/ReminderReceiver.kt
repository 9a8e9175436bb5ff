/*
 * Fires the salawat reminder set by Reminder.schedule, outside quiet hours only, then sets the
 * next one while reminders stay enabled.
 */
package com.calnovio.sallialayh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        if (!Prefs.enabled(app)) return
        if (!Reminder.inQuiet(app, Reminder.nowMinute())) ReminderService.fire(app)
        Reminder.schedule(app)
    }
}
