/*
 * Handles the prayer alarm broadcast by reading the prayer key and target time from the intent.
 * When prayer alerts are off it ignores the broadcast entirely, with no alert and no rescheduling.
 */
package com.calnovio.sallialayh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Shows the alert when the prayer at "at" is still ahead within the
 *  approach lead, then re-schedules off the main thread. */
class PrayerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val key = intent.getStringExtra("key") ?: ""
        val at = intent.getLongExtra("at", 0L)
        val app = context.applicationContext
        if (!Prefs.prayerOn(app)) return
        if (key.isNotEmpty()) {
            // The lead is in minutes; for example, a lead of 10 gives 900,000 ms. A time already
            // past (left < 0) shows nothing.
            val leadMs = (Prefs.approachLead(app) + 5) * 60_000L
            val left = at - System.currentTimeMillis()
            if (left in 0..leadMs) PrayerTimes.show(app, key, at)
        }
        // goAsync keeps the broadcast alive until finish, which the finally block calls even when
        // the refresh throws.
        val pending = goAsync()
        Thread { try { PrayerTimes.refreshAndSchedule(app) } catch (_: Exception) {} finally { pending.finish() } }.start()
    }
}
