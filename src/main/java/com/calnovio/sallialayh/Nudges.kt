/*
 * Computes and arms the app's non-prayer reminders: a fasting-intention notice, a night-prayer
 * notice, a wudu notice before each prayer, and verse or dhikr notices spread through the day.
 * Every setting is read from the shared preferences returned by Prefs.sp. upcoming builds a
 * time-sorted list of Due entries for today and the next three days. refreshAndSchedule then sets
 * one alarm for the earliest entry, carrying its fields as extras to NudgeReceiver. If no entry
 * exists, it sets a three-hour alarm with empty extras instead.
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
import kotlin.math.abs
import kotlin.random.Random

/** تذكيرات غير الصلوات: نية الصيام، قيام الليل، الوضوء المسبق،
 *  وآية أو ذكر على فترات من اليوم. */
object Nudges {

    /** مدد التنبيه المسبق للوضوء (دقائق). */
    val leads = listOf(5, 10, 15, 20, 30)
    /**
     * Allowed verse intervals in hours; ayahEvery reads any other stored value as 6.
     */
    val ayahHours = listOf(2, 4, 6, 12)   // كم ساعة بين كل تنبيه آية

    const val CH = "salli_nudges"   // نية الصيام/القيام/الوضوء
    const val CH_AYAH = "salli_ayah" // الآية والذكر
    const val ACTION = "com.calnovio.sallialayh.NUDGE"

    private fun sp(c: Context): SharedPreferences = Prefs.sp(c)

    /**
     * True when either fasting kind is enabled; upcoming then checks each kind separately to pick
     * the label.
     */
    fun fastOn(c: Context) = fastMonThu(c) || fastWhite(c)
    fun fastMonThu(c: Context) = sp(c).getBoolean("nd_fast_mt", false)
    fun setFastMonThu(c: Context, v: Boolean) {
        sp(c).edit().putBoolean("nd_fast_mt", v).apply() }
    fun fastWhite(c: Context) = sp(c).getBoolean("nd_fast_white", false)
    fun setFastWhite(c: Context, v: Boolean) {
        sp(c).edit().putBoolean("nd_fast_white", v).apply() }
    /** وقت تنبيه النية (دقائق من منتصف الليل). */
    fun fastMin(c: Context) = sp(c).getInt("nd_fast_min", 21 * 60)
    fun setFastMin(c: Context, v: Int) {
        sp(c).edit().putInt("nd_fast_min", v).apply() }

    fun qiyamOn(c: Context) = sp(c).getBoolean("nd_qiyam_on", false)
    fun setQiyamOn(c: Context, v: Boolean) {
        sp(c).edit().putBoolean("nd_qiyam_on", v).apply() }
    /**
     * The default is 210 minutes, which is 03:30.
     */
    fun qiyamMin(c: Context) = sp(c).getInt("nd_qiyam_min", 3 * 60 + 30)
    fun setQiyamMin(c: Context, v: Int) {
        sp(c).edit().putInt("nd_qiyam_min", v).apply() }

    fun wuduOn(c: Context) = sp(c).getBoolean("nd_wudu_on", false)
    fun setWuduOn(c: Context, v: Boolean) {
        sp(c).edit().putBoolean("nd_wudu_on", v).apply() }
    /**
     * The setter stores any value, but reading coerces anything outside leads to 5, so an
     * unsupported lead reads back as 5 minutes.
     */
    fun wuduLead(c: Context) = sp(c).getInt("nd_wudu_lead", 5).let { v -> if (v in leads) v else 5 }
    fun setWuduLead(c: Context, v: Int) {
        sp(c).edit().putInt("nd_wudu_lead", v).apply() }

    fun ayahOn(c: Context) = sp(c).getBoolean("nd_ayah_on", false)
    fun setAyahOn(c: Context, v: Boolean) {
        sp(c).edit().putBoolean("nd_ayah_on", v).apply() }
    fun ayahEvery(c: Context) = sp(c).getInt("nd_ayah_h", 6).let { v -> if (v in ayahHours) v else 6 }
    fun setAyahEvery(c: Context, v: Int) {
        sp(c).edit().putInt("nd_ayah_h", v).apply() }

    fun thuOn(c: Context) = sp(c).getBoolean("nd_thu_on", false)
    fun setThuOn(c: Context, v: Boolean) {
        sp(c).edit().putBoolean("nd_thu_on", v).apply() }
    fun thuMin(c: Context) = sp(c).getInt("nd_thu_min", 18 * 60)
    fun setThuMin(c: Context, v: Int) {
        sp(c).edit().putInt("nd_thu_min", v).apply() }

    /**
     * When this is false, refreshAndSchedule cancels the pending alarm and sets no new one.
     */
    fun any(c: Context) = fastOn(c) || qiyamOn(c) || wuduOn(c) || ayahOn(c)

    /**
     * Request code 86 and the fixed action make every call address the same PendingIntent, and
     * FLAG_UPDATE_CURRENT replaces its extras, so at most one nudge is pending. A null Due gives
     * extras of 0 and "".
     */
    private fun pi(c: Context, d: Due?): PendingIntent =
        PendingIntent.getBroadcast(c, 86,
            Intent(c, NudgeReceiver::class.java).setAction(ACTION)
                .putExtra("at", d?.at ?: 0L).putExtra("id", d?.id ?: 0)
                .putExtra("title", d?.title ?: "").putExtra("text", d?.text ?: ""),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Android matches alarms by intent and request code, ignoring extras, so the empty payload
     * from pi is enough to cancel the pending nudge.
     */
    fun cancel(c: Context) {
        (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi(c.applicationContext, null))
    }

    /**
     * at is epoch milliseconds; id marks the kind: 61 fasting, 62 night prayer, 63 wudu, 64 verse
     * or dhikr.
     */
    data class Due(val at: Long, val id: Int, val title: String, val text: String)

    /** نص يصف عدد مرات الآية في اليوم. */
    fun ayahLabel(h: Int): String =
        "حوالي ${Ui.ar(ayahCount(h))} مرات في اليوم، بمواعيد متفرقة بين ٨ الصبح و١٠ بالليل (اضغط للتغيير)"

    /** عدد المرات في اليوم (١٤ ساعة) للفاصل المختار. */
    fun ayahCount(everyHours: Int): Int = Math.ceil(14.0 / everyHours).toInt()

    /** مواعيد اليوم في النطاق ٤٨٠–١٣٥٠ (دقائق)، بعيدة عما يشغلك:
     *  الصلوات وقبلها بوقت الوضوء، ونية الصيام، وقيام الليل. */
    fun ayahMinutes(dayStart: Long, everyHours: Int, busy: List<Int>): List<Int> {
        // ceil(14 / h) gives 7 slots for 2 h, 4 for 4 h, 3 for 6 h and 2 for 12 h.
        val slots = ayahCount(everyHours)
        val start = 480
        // The window runs from 480 (08:00) to 1320 (22:00), which is 840 minutes; later shifts may
        // push a time as far as 1350 (22:30).
        val window = 1320 - start              // ٨ص → ١٠م
        // For example, with 3 slots each step is 840 / 3 = 280 minutes.
        val step = window / slots
        // The seed comes from dayStart, so recomputing the same day yields the same slot times.
        val rng = Random(dayStart / 3_600_000L / 24) // ثابت طوال اليوم
        val out = arrayListOf<Int>()
        for (k in 0 until slots) {
            // Each slot lands 25%–75% into its step; for k = 1, step 280 and a draw of 0.5, t =
            // 280 + 480 + 140 = 900 (15:00).
            var t = k * step + start + (step * (rng.nextDouble() * 0.5 + 0.25)).toInt()
            var guard = 0
            // ارفع الموعد فوق أي شاغل أقرب من ٢٥ دقيقة
            while (guard++ < 8) {
                // busy is sorted, so the lowest clashing point is taken and t moves 25 minutes
                // past it; for t = 900 and busy 890, t becomes 915. The loop stops after 8 moves.
                val hit = busy.firstOrNull { abs(t - it) < 25 } ?: break
                t = hit + 25
            }
            // Slots pushed past 22:30 are dropped.
            if (t <= 1350) {
                // This keeps kept slots at least 40 minutes apart; the bound is checked again
                // because the bump can pass 1350.
                if (out.isNotEmpty() && t - out.last() < 40) t = out.last() + 40
                if (t <= 1350) out.add(t)
            }
        }
        return out
    }

    /**
     * Takes base's local date, shifts it by addDays, and sets the wall-clock time to minuteOfDay
     * with zero seconds; for example, 1350 becomes 22:30.
     */
    private fun dayAt(base: Long, addDays: Int, minuteOfDay: Int): Long {
        val c = java.util.Calendar.getInstance().apply {
            timeInMillis = base; add(java.util.Calendar.DAY_OF_YEAR, addDays)
            set(java.util.Calendar.HOUR_OF_DAY, minuteOfDay / 60); set(java.util.Calendar.MINUTE, minuteOfDay % 60)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0) }
        return c.timeInMillis
    }

    /** أوقات اليوم المحدد المشغولة (دقائق): الصلوات والوضوء والصيام والقيام. */
    private fun busyPoints(c: Context, now: Long, add: Int): List<Int> {
        val out = mutableListOf<Int>()
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = now; add(java.util.Calendar.DAY_OF_YEAR, add) }
        // If fetching prayer times throws, only the fasting and night-prayer points are kept.
        try {
            PrayerTimes.timesFor(c, cal)?.let { times ->
                for (n in PrayerTimes.names.keys) {
                    val m = times[n] ?: continue
                    val y = java.util.Calendar.getInstance().apply { timeInMillis = PrayerTimes.at(cal, m) }
                    // Converts each prayer instant to minutes since local midnight; with wudu on,
                    // the wudu point sits lead minutes earlier.
                    val pm = y.get(java.util.Calendar.HOUR_OF_DAY) * 60 + y.get(java.util.Calendar.MINUTE)
                    out.add(pm); if (wuduOn(c)) out.add(pm - wuduLead(c))
                }
            }
        } catch (_: Exception) {}
        if (fastOn(c)) out.add(fastMin(c))
        if (qiyamOn(c)) out.add(qiyamMin(c))
        return out.sorted()
    }

    fun upcoming(c: Context, now: Long): List<Due> {
        // Hijri.offset runs before any Hijri.of conversion in the loop.
        Hijri.offset(c); val out = mutableListOf<Due>()
        for (d in 0..3) {
            val dayStart = dayAt(now, d, 0)
            // الصيام (إثنين/خميس/أيام بيض)، والنية تُنوى في ليلة الصيام
            if (fastOn(c)) {
                // The intention notice is sent on the evening before, so the fasting checks use
                // the next day's date, converted to Hijri at noon.
                val night = java.util.Calendar.getInstance().apply {
                    timeInMillis = dayStart; add(java.util.Calendar.DAY_OF_YEAR, 1) }
                val hn = Hijri.of(dayAt(night.timeInMillis, 0, 12 * 60))
                val dow = night.get(java.util.Calendar.DAY_OF_WEEK)
                // No fasting notice is made when the next day's Hijri month is 8; white days also
                // skip month 11.
                val hijriFast = hn.m != 8
                val whiteFast = fastWhite(c) && hn.m != 11 && hn.d in 13..15
                val monThuFast = fastMonThu(c) && (dow == java.util.Calendar.MONDAY || dow == java.util.Calendar.THURSDAY)
                if (hijriFast && (whiteFast || monThuFast)) {
                    // When both kinds match, the white-days label wins.
                    val label = if (whiteFast) "من الأيام البيض"
                        else if (dow == java.util.Calendar.MONDAY) "يوم الاثنين" else "يوم الخميس"
                    out.add(Due(dayAt(now, d, fastMin(c)), 61, "نيّة الصيام",
                        "غدًا $label، هل تنوي الصيام؟"))
                }
            }
            // تذكيرات متفرقة على مدار اليوم (ذكر أو آية)
            if (ayahOn(c)) {
                ayahMinutes(dayStart, ayahEvery(c), busyPoints(c, now, d)).forEach { m ->
                    if (Random.nextBoolean()) {
                        val v = VerseData.verses[Random.nextInt(VerseData.verses.size)]
                        out.add(Due(dayAt(now, d, m), 64, "آية للتأمل",
                            "\ufd3f " + v.text + " \ufd3e (" + v.ref + ")"))
                    } else {
                        val dk = AdhkarData.randomShort()
                        out.add(Due(dayAt(now, d, m), 64, "ذكر للقلب",
                            dk.text + if (dk.note.isNotEmpty()) "\n" + dk.note else ""))
                    }
                }
            }
            // آخر الليلة
            if (qiyamOn(c))
                // With the 03:30 default, today's entry is usually already past and is removed by
                // the final filter.
                out.add(Due(dayAt(now, d, qiyamMin(c)), 62, "قيام الليل",
                    "قم ولو لركعتين، فالليل وقت الإجابة."))
            // قبل الصلوات بوقت الوضوء
            if (wuduOn(c)) {
                val cal = java.util.Calendar.getInstance().apply { timeInMillis = now; add(java.util.Calendar.DAY_OF_YEAR, d) }
                PrayerTimes.timesFor(c, cal)?.let { times ->
                    for ((n, lab) in PrayerTimes.names) {
                        val m = times[n] ?: continue
                        val t = PrayerTimes.at(cal, m)
                        // For example, a prayer at 12:10 with a 10-minute lead gives 12:00.
                        out.add(Due(t - wuduLead(c) * 60_000L, 63, "جهّز للصلاة",
                            "توضأ الآن، بعد ${Ui.ar(wuduLead(c))} دقائق تقريبًا صلاة $lab."))
                    }
                }
            }
        }
        // Entries within one second of now are excluded, so an entry firing now is not chosen
        // again; the earliest entry comes first.
        return out.filter { it.at > now + 1000 }.sortedBy { it.at }
    }

    fun refreshAndSchedule(c: Context) {
        val ctx = c.applicationContext
        if (!any(ctx)) { cancel(ctx); return }
        // Prayer times are cached only when wudu is on and both coordinates are stored.
        if (wuduOn(ctx) && Prefs.lat(ctx) != null && Prefs.lon(ctx) != null)
            PrayerTimes.ensureCache(ctx)
        val due = upcoming(ctx, System.currentTimeMillis()).firstOrNull()
        if (due != null) Notifs.setAlarm(ctx, due.at, pi(ctx, due))
        else Notifs.setAlarm(ctx, System.currentTimeMillis() + 3 * 3600_000L, pi(ctx, null))
    }

    fun channel(c: Context) {
        // Channels exist only on API 26+. The verse channel uses high importance; the others use
        // default.
        if (Build.VERSION.SDK_INT < 26) return
        val m = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        m.createNotificationChannel(NotificationChannel(CH, "تذكيرات الصيام والقيام والوضوء",
            NotificationManager.IMPORTANCE_DEFAULT))
        m.createNotificationChannel(NotificationChannel(CH_AYAH, "آية وذكر على الشاشة",
            NotificationManager.IMPORTANCE_HIGH))
    }
}
