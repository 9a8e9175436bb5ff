/*
 * Handles each alarm from Adhan. If the alarm names an enabled prayer and arrives on time, it
 * starts AdhanService with that prayer's voice and label. In every case it then reschedules
 * through Adhan.refreshAndSchedule.
 */
package com.calnovio.sallialayh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

// عند وقت الأذان يُطلقه فقط إن فُعّل لتلك الصلاة؛ ثمّ يُعيد جدولة القادم دوماً.
class AdhanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val key = intent.getStringExtra("key") ?: ""
        val at = intent.getLongExtra("at", 0L)
        // Check alarms with an empty key never play. An alarm delivered ten minutes or more from
        // its time, such as 12 minutes late after the device was off, is dropped.
        if (key.isNotEmpty() && Adhan.on(app, key) &&
            Math.abs(System.currentTimeMillis() - at) < 10 * 60_000  // ضِدّ تنبيهٍ قديم
        ) {
            val label = run {
                // الجمعة عند صلاة الظهر
                val day = Calendar.getInstance().apply { timeInMillis = at }
                if (key == "Dhuhr" && day.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) "الجمعة"
                else PrayerTimes.names[key] ?: ""
            }
            try {
                val i = Intent(app, AdhanService::class.java)
                    .putExtra("voice", Adhan.voice(app, key))
                    .putExtra("label", "حان الآن وقت صلاة $label")
                if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(i) else app.startService(i)
            } catch (e: Exception) { /* تعذّر بدء الخدمة — لا نكسر الجدولة */ }
        }
        // goAsync keeps the broadcast alive while scheduling runs off the main thread. finish in
        // finally releases it even if scheduling throws.
        val pr = goAsync()
        Thread { try { Adhan.refreshAndSchedule(app) } catch (e: Exception) {} finally { pr.finish() } }.start()
    }
}
