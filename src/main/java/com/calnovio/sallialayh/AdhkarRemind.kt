/*
 * Stores a morning and an evening reminder flag and minute of day in shared preferences, and keeps
 * one pending broadcast alarm for each slot. setOn saves the flag, then either schedules or
 * cancels. schedule asks Wird.nextAt for the next trigger time and hands it to Notifs.setAlarm,
 * and show posts the notification for a slot.
 */
package com.calnovio.sallialayh

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Optional morning / evening adhkar reminders. Off by default. Schedules the next
 * occurrence at the chosen minute of the day.
 */
object AdhkarRemind {
    const val CH = "salli_adhkar"
    const val ACTION = "com.calnovio.sallialayh.ADHKAR"
    private fun sp(c: Context) = Prefs.sp(c)

    fun on(c: Context, evening: Boolean) = sp(c).getBoolean(if (evening) "ar_e_on" else "ar_m_on", false)
    /**
     * Defaults are 6*60+30 = 390 for morning (06:30) and 17*60+30 = 1050 for evening (17:30).
     */
    fun minute(c: Context, evening: Boolean) = sp(c).getInt(if (evening) "ar_e_min" else "ar_m_min", if (evening) 17 * 60 + 30 else 6 * 60 + 30)

    /**
     * Clamped to 0..1439, so 1500 is stored as 1439 and -5 as 0.
     */
    fun setMinute(c: Context, evening: Boolean, v: Int) = sp(c).edit().putInt(if (evening) "ar_e_min" else "ar_m_min", v.coerceIn(0, 23 * 60 + 59)).apply()

    /**
     * Request codes 80 and 81 keep the two slots as separate PendingIntents. FLAG_UPDATE_CURRENT
     * refreshes the extras, and rebuilding the same intent is what lets cancel match it.
     */
    private fun pi(c: Context, evening: Boolean) = PendingIntent.getBroadcast(
        c, if (evening) 81 else 80,
        Intent(c, AdhkarReceiver::class.java).setAction(ACTION).putExtra("evening", evening),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Does nothing when the slot is off. It sets only the next occurrence, so a daily reminder
     * needs schedule to be called again each time.
     */
    fun schedule(c: Context, evening: Boolean) {
        val app = c.applicationContext
        if (!on(app, evening)) return
        val trigger = Wird.nextAt(System.currentTimeMillis(), minute(app, evening))
        Notifs.setAlarm(app, trigger, pi(app, evening))
    }

    fun scheduleAll(c: Context) { schedule(c, false); schedule(c, true) }

    fun setOn(c: Context, evening: Boolean, v: Boolean) {
        sp(c).edit().putBoolean(if (evening) "ar_e_on" else "ar_m_on", v).apply()
        if (v) schedule(c, evening) else (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi(c.applicationContext, evening))
    }

    fun show(c: Context, evening: Boolean) {
        val title = Remote.fill(if (evening) "notif_adhkar_evening_title" else "notif_adhkar_morning_title", if (evening) "أذكار المساء" else "أذكار الصباح")
        val body = Remote.fill(if (evening) "notif_adhkar_evening_body" else "notif_adhkar_morning_body", if (evening) "اقفل يومك بالذكر." else "ابدأ يومك بالذكر، دقيقتين بس.")
        // Ids 33 and 34 let the morning and evening notifications be shown at the same time.
        Notifs.post(c, 33 + (if (evening) 1 else 0), CH, title, body, null, 0, 1)
    }
}
