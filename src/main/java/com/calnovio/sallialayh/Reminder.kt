/*
 * Keeps a single reminder alarm. schedule() stores the due time in Prefs and registers one
 * broadcast for ReminderReceiver, choosing exact or inexact delivery; cancel() removes the alarm
 * and stores 0. Both use the same PendingIntent from pending(), so a new schedule replaces the
 * previous alarm and cancel matches it. start() and stop() also flip the enabled preference, while
 * inQuiet() and nowMinute() work in minutes of the day.
 */
package com.calnovio.sallialayh

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Schedules the next reminder with the AlarmManager. An exact alarm
 * (setExactAndAllowWhileIdle) is used when permitted; otherwise, or if
 * the exact call throws a SecurityException, it falls back to the
 * inexact setAndAllowWhileIdle.
 */
object Reminder {
    const val ACTION = "com.calnovio.sallialayh.REMIND"

    // Quiet-hour helpers.
    fun inQuiet(c: Context, minuteOfDay: Int): Boolean {
        if (!Prefs.quiet(c)) return false
        val s = Prefs.qStart(c); val e = Prefs.qEnd(c)
        if (s == e) return false
        return if (s < e) minuteOfDay in s until e else (minuteOfDay >= s || minuteOfDay < e)
    }
    /**
     * Local time from the default Calendar, in the range 0 to 1439.
     */
    fun nowMinute(): Int {
        val cal = java.util.Calendar.getInstance()
        return cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE)
    }

    private const val REQ = 77

    /**
     * The fixed request code and action make every call yield a matching PendingIntent, which is
     * what lets cancel() find the alarm that schedule() set.
     */
    private fun pending(c: Context): PendingIntent {
        val i = Intent(c, ReminderReceiver::class.java).setAction(ACTION)
        return PendingIntent.getBroadcast(
            c, REQ, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Whether precise (exact) scheduling is currently permitted. */
    fun canExact(c: Context): Boolean {
        // Before Android 12, exact alarms need no runtime grant, so the result is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return am.canScheduleExactAlarms()
    }

    /**
     * Schedule the next reminder. [delayMs] defaults to the configured
     * interval from now. A SecurityException from the exact call
     * degrades to an inexact alarm rather than throwing.
     */
    fun schedule(c: Context, delayMs: Long = Prefs.interval(c) * 60_000L) {
        val app = c.applicationContext
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The interval preference is in minutes, so an interval of 15 gives 900000 ms, added to
        // wall-clock time for RTC_WAKEUP.
        val whenMs = System.currentTimeMillis() + delayMs
        Prefs.setNextAt(app, whenMs)
        try {
            if (canExact(app)) {
                am.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, whenMs, pending(app),
                )
            } else {
                am.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, whenMs, pending(app),
                )
            }
        } catch (e: SecurityException) {
            // Exact-alarm permission was revoked between check and use.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pending(app))
        }
    }

    fun cancel(c: Context) {
        val app = c.applicationContext
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending(app))
        Prefs.setNextAt(app, 0L)
    }

    /** Enable + schedule. */
    fun start(c: Context) {
        Prefs.setEnabled(c, true)
        schedule(c)
    }

    fun stop(c: Context) {
        Prefs.setEnabled(c, false)
        cancel(c)
    }
}
