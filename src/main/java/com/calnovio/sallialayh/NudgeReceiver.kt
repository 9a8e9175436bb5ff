/*
 * Handles one fired reminder alarm: it posts the reminder only when its toggle is on and the alarm
 * is on time, then always reschedules all reminders in the background.
 */
package com.calnovio.sallialayh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// منبّه لكل تذكير: يطلق في وقته المقرر ثم يعيد الجدولة تلقائياً
class NudgeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val scheduledAt = intent.getLongExtra("at", 0L)
        val id = intent.getIntExtra("id", 0)
        val title = intent.getStringExtra("title") ?: ""
        val text = intent.getStringExtra("text") ?: ""

        // حارس زمني: الإشعار يطلع بس لو المنبّه وصل في حدود ١٠ دقايق من موعده
        if (id != 0 && Math.abs(System.currentTimeMillis() - scheduledAt) < 10 * 60 * 1000L) {
            val on = when (id) {
                61 -> Nudges.fastOn(app)
                62 -> Nudges.qiyamOn(app)
                63 -> Nudges.wuduOn(app)
                64 -> Nudges.ayahOn(app)
                65 -> Nudges.thuOn(app)
                else -> false
            }
            if (on) {
                Nudges.channel(app)
                Notifs.post(app, id, if (id == 64) Nudges.CH_AYAH else Nudges.CH, title, text, big = text)
            }
        }

        // إعادة الجدولة في خيط خلفي
        val pending = goAsync()
        Thread {
            try { Nudges.refreshAndSchedule(app) } catch (_: Exception) {}
            finally { pending.finish() }
        }.start()
    }
}
