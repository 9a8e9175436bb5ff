/*
 * Keeps a daily Quran page goal in preferences and schedules a daily reminder. Today's progress is
 * the page set in "wd_pages", counted only while "wd_day" equals today's key, so progress resets
 * at local midnight without any clean-up. mark adds a distinct page, bumps the running total, and
 * on the page that first reaches the goal updates the streak stored in "wd_streak"/"wd_last".
 * schedule passes the time from nextAt and a broadcast PendingIntent for WirdReceiver to
 * Notifs.setAlarm. show posts a notification only while the goal is unmet.
 */
package com.calnovio.sallialayh

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * وَرْد القرآن اليومي: عدد صفحات يومي مع تذكير.
 */
object Wird {
    const val CH = "salli_wird"
    const val ACTION = "com.calnovio.sallialayh.WIRD"

    private fun sp(c: Context) = Prefs.sp(c)
    /**
     * Locale.US keeps the digits ASCII, so stored keys compare equal whatever the device language.
     * The date uses the default time zone.
     */
    fun dayKey(ms: Long): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(ms))
    /**
     * Subtracts one calendar day rather than 24 hours, so a daylight-saving shift cannot skip or
     * repeat a day.
     */
    private fun yesterdayKey(now: Long): String = Calendar.getInstance().run { timeInMillis = now; add(Calendar.DAY_OF_YEAR, -1); dayKey(timeInMillis) }

    // إعدادات (مطفأ افتراضياً)
    fun on(c: Context) = sp(c).getBoolean("wd_on", false)
    /** الورد عبارة عن عدد «صفحات» يختاره المستخدم. */
    fun goal(c: Context) = sp(c).getInt("wd_goal", 2)
    /**
     * Clamped to 1..100, so goal never returns zero or less once it has been set.
     */
    fun setGoal(c: Context, v: Int) = sp(c).edit().putInt("wd_goal", v.coerceIn(1, 100)).apply()
    fun minute(c: Context) = sp(c).getInt("wd_min", 21 * 60)
    /**
     * Clamped to a minute of the day, 0..1439. The default 21*60 means 21:00.
     */
    fun setMinute(c: Context, v: Int) = sp(c).edit().putInt("wd_min", v.coerceIn(0, 1439)).apply()
    fun remind(c: Context) = sp(c).getBoolean("wd_remind", true)

    /** مجموعة الصفحات المقروءة اليوم (مميّزة) — فارغة إن لم يكن المحفوظ لليوم. */
    private fun pagesToday(c: Context, now: Long): Set<Int> {
        if (sp(c).getString("wd_day", "") != dayKey(now)) return emptySet()
        // Non-numeric pieces are dropped, so an empty string, which splits into one empty piece,
        // yields an empty set.
        return (sp(c).getString("wd_pages", "") ?: "").split(",").mapNotNull { it.toIntOrNull() }.toSet()
    }

    fun readToday(c: Context, now: Long = System.currentTimeMillis()) = pagesToday(c, now).size
    fun left(c: Context, now: Long = System.currentTimeMillis()) = (goal(c) - readToday(c, now)).coerceAtLeast(0)
    fun doneToday(c: Context, now: Long = System.currentTimeMillis()) = readToday(c, now) >= goal(c)
    fun streak(c: Context, now: Long = System.currentTimeMillis()): Int {
        val last = sp(c).getString("wd_last", "") ?: ""
        // A streak counts only if the last completion was today or yesterday. Otherwise 0 is
        // reported, but nothing is written.
        return if (last == dayKey(now) || last == yesterdayKey(now)) sp(c).getInt("wd_streak", 0) else 0
    }

    /** يُسجّل قراءة صفحة. يُعيد true فقط عند *إتمام* الهدف اليومي. */
    fun mark(c: Context, page: Int, now: Long = System.currentTimeMillis()): Boolean {
        if (page !in 1..Khatma.PAGES) return false                    // أرقام الصفحات من 1 إلى 569
        val k = dayKey(now)
        val set = (pagesToday(c, now).toMutableSet())
        if (!set.add(page)) return false                     // مكرّرة اليوم → تُهمل
        val before = set.size - 1
        // wd_total grows only for new distinct pages. Writing wd_day with today's key also
        // replaces any earlier day's stored pages.
        val e = sp(c).edit().putString("wd_day", k).putString("wd_pages", set.joinToString(",")).putInt("wd_total", sp(c).getInt("wd_total", 0) + 1)
        var justDone = false
        // True only on the page that crosses the goal. With goal 2: the first page has before=0
        // and size=1 (no), the second has before=1 and size=2 (yes), the third has before=2 (no).
        if (before < goal(c) && set.size >= goal(c)) {
            justDone = true
            val last = sp(c).getString("wd_last", "") ?: ""
            // If wd_last is already today, the streak is not bumped again the same day.
            if (last != k) {
                // Completing yesterday continues the streak by one; any older or missing date
                // restarts it at 1.
                val st = if (sp(c).getString("wd_last", "") == yesterdayKey(now)) sp(c).getInt("wd_streak", 0) + 1 else 1
                e.putInt("wd_streak", st).putString("wd_last", k)
            }
        }
        // A single apply writes the pages, the total and the streak keys together.
        e.apply()
        return justDone
    }

    fun status(c: Context, now: Long = System.currentTimeMillis()): String {
        val r = readToday(c, now); val g = goal(c)
        return if (r >= g) "ما شاء الله، خلّصت ورد النهاردة (${r} من ${g})"
               else "قرأت ${r} من ${g} صفحة النهاردة"
    }

    // تذكير يومي
    private fun pi(c: Context) = PendingIntent.getBroadcast(c, 79, Intent(c, WirdReceiver::class.java).setAction(ACTION), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    /**
     * At 21:30 with minuteOfDay 1260, today's 21:00 is not after now, so the result is 21:00
     * tomorrow. An exact match also moves to the next day.
     */
    fun nextAt(now: Long, minuteOfDay: Int): Long = Calendar.getInstance().run {
        timeInMillis = now; set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        set(Calendar.HOUR_OF_DAY, minuteOfDay / 60); set(Calendar.MINUTE, minuteOfDay % 60)
        if (timeInMillis <= now) add(Calendar.DAY_OF_YEAR, 1)
        timeInMillis
    }
    fun schedule(c: Context) {
        val app = c.applicationContext!!
        // Does nothing while the reminder is switched off.
        if (!on(app)) return
        val t = nextAt(System.currentTimeMillis(), minute(app))
        Notifs.setAlarm(app, t, pi(app))
    }
    /**
     * Matches the alarm by the same receiver, action and request code 79 that pi uses, so it
     * cancels the one that schedule set.
     */
    fun cancel(c: Context) = (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi(c.applicationContext))
    /**
     * The flag is saved first because schedule reads on() and returns early if it is false.
     */
    fun setOn(c: Context, v: Boolean) { sp(c).edit().putBoolean("wd_on", v).apply(); if (v) schedule(c) else cancel(c) }

    fun reminderText(c: Context, now: Long = System.currentTimeMillis()): String? {
        if (doneToday(c, now)) return null
        val l = left(c, now)
        // Uses the plural form for 3 to 10 and the singular form for any other count, including 1,
        // 2 and 11 or more.
        val unit = if (l in 3..10) "صفحات" else "صفحة"
        return "باقي ${Ui.ar(l)} $unit وتخلص وردك."
    }
    /**
     * Returns without posting when the goal is done. Otherwise it posts id 32 on channel CH.
     */
    fun show(c: Context) { val t = reminderText(c) ?: return; Notifs.post(c, 32, CH, Remote.fill("notif_wird_title", "وردك اليومي"), t) }
}
