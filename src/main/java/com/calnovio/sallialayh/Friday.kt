/*
 * Schedules and cancels a Friday reminder alarm at a stored minute of the day, and posts the
 * Friday notification. schedule passes the time from nextAt and a broadcast PendingIntent to
 * Notifs.setAlarm. cancel builds the same PendingIntent (same request code, action and receiver)
 * so AlarmManager can match it and remove the alarm. set saves the on/off flag first and then
 * schedules or cancels.
 */
package com.calnovio.sallialayh

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

/** Weekly Friday reminder alarm. */
object Friday {
    const val ACTION = "com.calnovio.sallialayh.FRIDAY"
    private const val ID = 31
    private const val REQ = 78

    /**
     * Request code REQ, ACTION and FridayReceiver together identify this intent, and
     * FLAG_UPDATE_CURRENT reuses a matching one, so schedule and cancel both refer to the same
     * alarm.
     */
    private fun pendingIntent(c: Context): PendingIntent =
        PendingIntent.getBroadcast(c, REQ, Intent(c, FridayReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Sets the clock to minuteOfDay on the day of now, then moves forward a day at a time until it
     * is a Friday strictly after now; for example, a now of Friday 10:00 with 540 (09:00) gives
     * the following Friday at 09:00.
     */
    fun nextAt(now: Long, minuteOfDay: Int): Long {
        val c = Calendar.getInstance().apply {
            timeInMillis = now; set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, minuteOfDay / 60); set(Calendar.MINUTE, minuteOfDay % 60)
        }
        // Because the test is <=, a time equal to now is skipped as well, and the loop adds at
        // most seven days.
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY || c.timeInMillis <= now) c.add(Calendar.DAY_OF_YEAR, 1)
        return c.timeInMillis
    }

    fun schedule(c: Context) {
        val app = c.applicationContext
        Notifs.setAlarm(app, nextAt(System.currentTimeMillis(), Prefs.fridayMin(app)), pendingIntent(app))
    }

    fun cancel(c: Context) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent(c.applicationContext))
    }

    fun set(c: Context, on: Boolean) { Prefs.setFridayOn(c, on); if (on) schedule(c) else cancel(c) }

    fun show(c: Context) {
        val body = "أكتر من الصلاة على النبي ﷺ"
        val big = Remote.fill("notif_friday_big", "اقرأ سورة الكهف، وأكثر من الصلاة على النبي ﷺ\n\n\u00ab\u0625\u0650\u0646\u064e\u0651 \u0645\u0650\u0646\u0652 \u0623\u064e\u0641\u0652\u0636\u064e\u0644\u0650 \u0623\u064e\u064a\u064e\u0651\u0627\u0645\u0650\u0643\u064f\u0645\u0652 \u064a\u064e\u0648\u0652\u0645\u064e \u0627\u0644\u0652\u062c\u064f\u0645\u064f\u0639\u064e\u0629\u0650\u060c \u0641\u064e\u0623\u064e\u0643\u0652\u062b\u0650\u0631\u064f\u0648\u0627 \u0639\u064e\u0644\u064e\u064a\u064e\u0651 \u0645\u0650\u0646\u064e \u0627\u0644\u0635\u064e\u0651\u0644\u064e\u0627\u0629\u0650 \u0641\u0650\u064a\u0647\u0650\u00bb")
        // Each text goes through Remote.fill with a key and an inline default, and the
        // notification always uses the fixed ID on channel "salli_friday".
        Notifs.post(c, ID, Notifs.CH_FRIDAY, Remote.fill("notif_friday_title", "النهارده جمعة"),
            Remote.fill("notif_friday_body", body),
            big)
    }
}
