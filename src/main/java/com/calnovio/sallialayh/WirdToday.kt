/*
 * Works out today's reading portion as a page range with a read count and formats it as text. A
 * running khatma takes priority over the daily goal. portion builds a Portion, and rangeText and
 * line turn it into the two-line summary. nextPage scans the range for the first unread page.
 */
package com.calnovio.sallialayh

import android.content.Context

/**
 * Today's Quran portion. Khatma mode wins when one is running;
 * otherwise the daily يومي target from [Wird].
 */
object WirdToday {

    data class Portion(
        val from: Int,
        val to: Int,
        val read: Int,
        val total: Int,
        val khatma: Boolean
    ) {
        /**
         * Also true when total is zero, as happens in daily mode with a goal of 0 past page 1.
         */
        val done get() = read >= total

        /** First unread page in the portion (null when all are read). */
        fun nextPage(c: Context): Int? {
            for (p in from..to) if (!Khatma.isRead(c, p)) return p
            return null
        }
    }

    fun portion(c: Context, now: Long = System.currentTimeMillis()): Portion {
        if (Khatma.active(c)) {
            val days = Khatma.days(c)
            // to is the target for today and from is one past yesterday's target. For example,
            // targets of 20 and 40 give pages 21..40 with a total of 20. from is capped at to, so
            // total is at least 1.
            val day = Khatma.dayNo(Khatma.startMs(c), now)
            val to = Khatma.target(days, day).coerceIn(1, Khatma.PAGES)
            val from = (Khatma.target(days, day - 1) + 1).coerceIn(1, to)
            // Counts the pages marked read one by one, so pages can be read in any order.
            val read = (from..to).count { Khatma.isRead(c, it) }
            return Portion(from, to, read, to - from + 1, true)
        }
        val goal = Wird.goal(c)
        // Daily mode starts after the saved page. A saved page of 100 with a goal of 5 gives pages
        // 101..105, with the end clamped to 569.
        val from = (Prefs.quranPage(c) + 1).coerceIn(1, Khatma.PAGES)
        val to = (goal + from - 1).coerceIn(1, Khatma.PAGES)
        // Capped at the range size so read never exceeds total.
        val read = Wird.readToday(c, now).coerceAtMost(to - from + 1)
        return Portion(from, to, read, to - from + 1, false)
    }

    fun rangeText(p: Portion): String =
        if (p.total == 1) "صفحة ${p.from}" else "من صفحة ${p.from} لصفحة ${p.to}"

    /** Two lines: the portion's range and size, then today's progress. */
    fun line(c: Context, now: Long = System.currentTimeMillis()): String {
        val p = portion(c, now)
        val head = if (p.khatma) "ختمتك: " else "وردك: "
        val tail = if (p.done) "تمّ الورد النهاردة ✓"
        else "قرأت ${p.read} من ${p.total}"
        return "$head${rangeText(p)} (${p.total} صفحة)\n$tail"
    }
}
