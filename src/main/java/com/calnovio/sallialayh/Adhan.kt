/*
 * Stores per-prayer adhan switches and voice choices, and keeps one alarm pending for the next
 * enabled prayer. refreshAndSchedule asks next for the coming prayer and hands Notifs.setAlarm a
 * broadcast to AdhanReceiver. That receiver starts AdhanService and then calls refreshAndSchedule
 * again, so each alarm sets the one after it. channel must exist before AdhanService builds its
 * notification on API 26 and later.
 */
package com.calnovio.sallialayh

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import java.util.Calendar

// الأذان: يُشغَّل بالصوت المختار عند وقت الصلاة (اختياريّ لكل صلاة).
object Adhan {
    const val CH = "salli_adhan"
    const val NOTIF_ID = 55
    const val ACTION = "com.calnovio.sallialayh.ADHAN"
    /**
     * The position in this list is what gets stored as a voice choice, so reordering or removing
     * entries changes which recording existing settings play.
     */
    val voices = listOf(
        Triple("ali_mulla", R.raw.adhan_ali_mulla, "علي أحمد ملا"),
        Triple("ali_mulla_fajr", R.raw.adhan_ali_mulla_fajr, "علي أحمد ملا - أذان الفجر"),
        Triple("basrawi", R.raw.adhan_basrawi, "أحمد عبد الله بصراوي"),
        Triple("khoj", R.raw.adhan_khoj, "توفيق عبد الحفيظ خوج"),
        Triple("zubaidi", R.raw.adhan_zubaidi, "حسان رشاد زبيدي"),
        Triple("shahhat", R.raw.adhan_shahhat, "حسن أحمد شحات"),
        Triple("aziz_rais", R.raw.adhan_aziz_rais, "عبد العزيز أسعد ريس"),
        Triple("abdullah_rais", R.raw.adhan_abdullah_rais, "عبد الله أسعد ريس"),
        Triple("malik_mulla", R.raw.adhan_malik_mulla, "عبد الملك بن عبد الرحمن ملا")
    )
    /**
     * If this id is ever missing, coerceAtLeast(0) makes Fajr fall back to the first voice instead
     * of -1.
     */
    private val fajrDefault = voices.indexOfFirst { it.first == "ali_mulla_fajr" }.coerceAtLeast(0)
    private val defaults = mapOf("Fajr" to fajrDefault, "Dhuhr" to 0, "Asr" to 0, "Maghrib" to 0, "Isha" to 0)
    private fun prefs(c: Context): SharedPreferences = Prefs.sp(c)

    fun on(c: Context, key: String) = prefs(c).getBoolean("adhan_on_" + key, false)
    fun setOn(c: Context, key: String, v: Boolean) = prefs(c).edit().putBoolean("adhan_on_" + key, v).apply()
    fun voice(c: Context, key: String): Int {
        val def = defaults[key] ?: 0
        // The stored index is clamped, so a value beyond the list plays the last voice instead of
        // failing; for example, 12 with nine voices gives 8.
        return prefs(c).getInt("adhan_v_" + key, def).coerceIn(0, voices.size - 1)
    }
    fun setVoice(c: Context, key: String, v: Int) = prefs(c).edit().putInt("adhan_v_" + key, v).apply()

    // هل الأذان مفعّل لأي وقت؟
    fun any(c: Context) = PrayerTimes.names.keys.any { on(c, it) }

    private fun pendingIntent(c: Context, key: String, at: Long): PendingIntent {
        val i = Intent(c, AdhanReceiver::class.java).setAction(ACTION).putExtra("key", key).putExtra("at", at)
        // Every adhan alarm uses request code 85 with the same action and target. Extras take no
        // part in PendingIntent matching, so FLAG_UPDATE_CURRENT only rewrites the extras of one
        // pending intent. This is also why cancel can pass an empty key and time.
        return PendingIntent.getBroadcast(c, 85, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
    fun cancel(c: Context) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent(c.applicationContext, "", 0))
    }
    // أقرب صلاة مفعّلة قادمة (key, triggerAtMillis)
    fun next(c: Context, now: Long): Pair<String, Long>? {
        // Checks today, then tomorrow, and returns the first enabled prayer in PrayerTimes.names
        // key order that is more than one second ahead. The margin stops the adhan that just
        // fired, whose time is about now, from being picked again.
        for (off in 0..1) {
            val day = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_YEAR, off) }
            val t = PrayerTimes.timesFor(c, day) ?: continue
            for (k in PrayerTimes.names.keys) {
                if (!on(c, k)) continue
                val trig = t[k]?.let { PrayerTimes.at(day, it) } ?: continue
                if (trig > now + 1000) return Pair(k, trig)
            }
        }
        return null
    }
    // يُجدول الأذان القادم (ويُستدعى من جديد بعد كل أذان).
    fun refreshAndSchedule(c: Context) {
        val app = c.applicationContext
        if (!any(app)) { cancel(app); return }
        // Without a stored location, nothing is scheduled and any existing alarm is left as it is.
        if (Prefs.lat(app) == null || Prefs.lon(app) == null) return
        val hasFresh = PrayerTimes.ensureCache(app)
        val now = System.currentTimeMillis()
        val nx = next(app, now)
        val latestCheck = now + 30 * 60_000
        // When ensureCache returns true, a prayer more than 30 minutes away is not set directly.
        // Instead, a check alarm with an empty key fires at now + 30 min and reschedules; for
        // example, at 10:00 with the next prayer at 12:10, the alarm is set for 10:30.
        if (nx == null || (hasFresh && nx.second > latestCheck)) {
            // لا أذان قريب: مراجعة الجدولة بعد 30 دقيقة
            Notifs.setAlarm(app, latestCheck, pendingIntent(app, "", 0L))
            return
        }
        Notifs.setAlarm(app, nx.second, pendingIntent(app, nx.first, nx.second))
    }
    // يُنشئ قناة إشعار صامتة؛ الصوت يُشغَّل من الخدمة الأمامية.
    fun channel(c: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(CH, "الأذان", NotificationManager.IMPORTANCE_LOW).apply {
            description = "إشعار أثناء تشغيل الأذان مع زر إيقاف"
            setSound(null, null) // لا صوت هنا — الأذان يُشغَّل من الخدمة الأمامية فقط
        }
        nm.createNotificationChannel(ch)
    }
    fun preview(c: Context, voiceIdx: Int) {
        val i = Intent(c, AdhanService::class.java).putExtra("voice", voiceIdx).putExtra("label", "تجربة الأذان")
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i) else c.startService(i)
    }
}
