/*
 * A plan to read the whole 569-page mushaf in a chosen number of days. start saves the length and
 * the start time and clears the read pages; mark records each page opened in the reader and, on
 * the page that completes the set, counts the khatma and ends it. target gives how many pages
 * should be read by the end of a given day of the plan.
 */
package com.calnovio.sallialayh

import android.content.Context
import java.util.Calendar
import kotlin.math.ceil

object Khatma {
    const val PAGES = 569
    private fun sp(c: Context) = Prefs.sp(c)

    fun active(c: Context) = sp(c).getBoolean("kh_on", false)
    fun days(c: Context) = sp(c).getInt("kh_days", 30)
    fun setDays(c: Context, d: Int) = sp(c).edit().putInt("kh_days", d.coerceIn(1, 365)).apply()
    fun startMs(c: Context) = sp(c).getLong("kh_start", System.currentTimeMillis())
    fun completed(c: Context) = sp(c).getInt("kh_done", 0)

    fun start(c: Context, d: Int, now: Long = System.currentTimeMillis()) = sp(c).edit().putBoolean("kh_on", true)
        .putInt("kh_days", d.coerceIn(1, 365)).putLong("kh_start", now).putString("kh_pages", "").apply()

    fun stop(c: Context) = sp(c).edit().putBoolean("kh_on", false).putString("kh_pages", "").apply()

    private fun pages(c: Context): Set<Int> =
        (sp(c).getString("kh_pages", "") ?: "").split(",").mapNotNull { it.toIntOrNull() }.toSet()

    fun isRead(c: Context, page: Int) = page in pages(c)
    fun readCount(c: Context) = pages(c).size

    /** Records [page]; true only when it completes the khatma, which is then counted and ended. */
    fun mark(c: Context, page: Int): Boolean {
        if (!active(c) || page !in 1..PAGES) return false
        val s = pages(c) + page
        sp(c).edit().putString("kh_pages", s.joinToString(",")).apply()
        if (s.size < PAGES) return false
        sp(c).edit().putInt("kh_done", completed(c) + 1).apply()
        stop(c)
        return true
    }

    /** Pages a day for a plan of [d] days, rounded up. */
    fun perDay(d: Int) = ceil(PAGES.toDouble() / d.coerceAtLeast(1)).toInt()

    /** Day of the plan for [now], counting the start's calendar day as day 1. */
    fun dayNo(startMs: Long, now: Long): Int {
        fun day(ms: Long) = Calendar.getInstance().run { timeInMillis = ms; Math.floorDiv(ms + get(Calendar.ZONE_OFFSET) + get(Calendar.DST_OFFSET), 86_400_000L) }
        return (day(now) - day(startMs)).toInt().coerceAtLeast(0) + 1
    }

    /** Pages to have read by the end of day [day] of a [days]-day plan, 0 before day 1. */
    fun target(days: Int, day: Int): Int =
        if (day <= 0) 0 else minOf(PAGES, ceil(PAGES.toDouble() * day / days.coerceAtLeast(1)).toInt())

    /** Today's standing: the day of the plan and how far ahead or behind the reading is. */
    fun status(c: Context, now: Long = System.currentTimeMillis()): String {
        val d = days(c); val day = dayNo(startMs(c), now)
        // Behind counts what was due by the end of yesterday; ahead, what goes beyond today's share.
        val read = readCount(c); val due = target(d, day - 1); val today = target(d, day)
        val tail = when {
            read > today -> "سابق الخطة بـ ${Ui.ar(read - today)} صفحة"
            read >= due -> "ماشي على الخطة"
            else -> "متأخر ${Ui.ar(due - read)} صفحة"
        }
        return "اليوم ${Ui.ar(minOf(day, d))} من ${Ui.ar(d)} · $tail"
    }
}
