/*
 * Tracks three daily tasks, a day streak and achievement unlocks, all stored in shared preferences
 * under keys keyed by Wird's day key. Callers record a task with mark, which calls sync. Sync
 * extends or restarts the streak once per day, then compares the currently met achievements
 * against the saved list of seen ids, so each unlock is returned only once. Greeting and line
 * depend only on the clock.
 */
package com.calnovio.sallialayh

import android.content.Context
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

/**
 * Daily tasks (wird, adhkar, ayah), a streak that counts days the user
 * actually tended them, and small wins that unlock from the best streak,
 * total pages and completed khatmas.
 */
object Habit {

    /**
     * All keys here start with hb_, except wd_total, which is read but never written in this
     * object.
     */
    private fun sp(c: Context) = Prefs.sp(c)

    // day keys come from Wird so both use one definition of a day
    private fun today(now: Long) = Wird.dayKey(now)
    /**
     * Calendar subtracts one calendar day, so month and year boundaries roll over correctly before
     * the day key is formed.
     */
    private fun yesterday(now: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_YEAR, -1) }
        return Wird.dayKey(c.timeInMillis)
    }

    // ── retrospective flags ("did you read adhkar today?") ───────────────
    fun flag(c: Context, k: String, now: Long = System.currentTimeMillis()): Boolean =
        sp(c).getString("hb_$k", "") == today(now)

    /**
     * The day key is saved first, so the sync call already counts this task as done for today.
     */
    fun mark(c: Context, k: String, now: Long = System.currentTimeMillis()): List<Achv> {
        sp(c).edit().putString("hb_$k", today(now)).apply()
        return sync(c, now)
    }

    // ── the day's tasks ───────────────────────────────────────────────────
    class Task(val key: String, val label: String, val done: Boolean, val sub: String)

    /**
     * The page count shown is capped at the goal. For example, 15 pages read with a goal of 10
     * shows 10 of 10.
     */
    fun tasks(c: Context, now: Long = System.currentTimeMillis()): List<Task> = listOf(
        Task("wird", "ورد اليوم", Wird.doneToday(c, now),
            "${min(Wird.readToday(c, now), Wird.goal(c))} من ${Wird.goal(c)} صفحة"),
        Task("adhkar", "أذكار الصباح والمساء", flag(c, "adhkar", now),
            if (flag(c, "adhkar", now)) "تم" else "اقرأ ما تيسّر"),
        Task("ayah", "آية اليوم", flag(c, "ayah", now),
            if (flag(c, "ayah", now)) "تم" else "تأمّل آية واحدة"),
    )

    /**
     * Each call rebuilds the whole task list and reads preferences again.
     */
    fun doneCount(c: Context, now: Long = System.currentTimeMillis()) =
        tasks(c, now).count { it.done }

    // ── streak ────────────────────────────────────────────────────────────
    fun streak(c: Context, now: Long = System.currentTimeMillis()): Int {
        val last = sp(c).getString("hb_last", "") ?: ""
        // A stored streak still counts on the day after it was last tended. Once a full day is
        // missed it reads as 0, even though hb_streak keeps its old value until the next sync.
        return if (last == today(now) || last == yesterday(now)) sp(c).getInt("hb_streak", 0) else 0
    }

    fun best(c: Context) = sp(c).getInt("hb_best", 0)
    fun totalPages(c: Context) = sp(c).getInt("wd_total", 0)

    // ── small wins ────────────────────────────────────────────────────────
    val achievements = listOf(
        Achv("d1", "أول خطوة", "أول يوم تعمل فيه شيئًا من مهامك") { best(it) >= 1 },
        Achv("d3", "3 أيام", "3 أيام متتالية") { best(it) >= 3 },
        Achv("d7", "أسبوع كامل", "7 أيام متتالية") { best(it) >= 7 },
        Achv("d30", "شهر", "٣٠ يومًا متتالية") { best(it) >= 30 },
        Achv("p100", "100 صفحة", "قرأت 100 صفحة") { totalPages(it) >= 100 },
        Achv("p500", "500 صفحة", "قرأت 500 صفحة") { totalPages(it) >= 500 },
        Achv("k1", "أول ختمة", "أتممت ختمة") { Khatma.completed(it) >= 1 },
    )

    /**
     * Every predicate is checked again on each call, so the result always follows current
     * preference values.
     */
    fun unlocked(c: Context) = achievements.filter { it.test(c) }

    /**
     * Recompute the streak after any action and return achievements unlocked
     * since the last check.
     */
    fun sync(c: Context, now: Long = System.currentTimeMillis()): List<Achv> {
        // streak: a day counts once something was actually tended
        if (doneCount(c, now) > 0 && sp(c).getString("hb_last", "") != today(now)) {
            // This branch runs at most once per day because hb_last becomes today. For example, a
            // last day of yesterday with a streak of 4 gives 5, while any gap restarts the streak
            // at 1.
            val continued = sp(c).getString("hb_last", "") == yesterday(now)
            val n = if (continued) sp(c).getInt("hb_streak", 0) + 1 else 1
            sp(c).edit()
                .putInt("hb_streak", n)
                .putInt("hb_best", max(best(c), n))
                .putString("hb_last", today(now))
                .apply()
        }
        // Splitting an empty string yields one empty element, which the filter drops.
        val seen = (sp(c).getString("hb_seen", "") ?: "").split(",").filter { it.isNotEmpty() }.toSet()
        val fresh = unlocked(c).filter { it.id !in seen }
        // Seen ids are only ever added, so an achievement is not reported again even if its test
        // later fails.
        if (fresh.isNotEmpty()) sp(c).edit().putString("hb_seen", (seen + fresh.map { it.id }).joinToString(",")).apply()
        return fresh
    }

    // ── greeting + line ───────────────────────────────────────────────────
    fun greeting(now: Long = System.currentTimeMillis()): String {
        // Hours 21 to 3 fall into the else branch.
        val h = Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.HOUR_OF_DAY)
        return when (h) {
            in 4..11 -> "صباح الخير"
            in 12..16 -> "نهارك سعيد"
            in 17..20 -> "مساء الخير"
            else -> "ليلة هادية"
        }
    }

    private val lines = listOf(
        "خطوة صغيرة كل يوم تكفي.",
        "القليل الدائم خير من الكثير المنقطع.",
        "اللهم صلِّ وسلِّم على نبيّنا محمد ﷺ.",
        "اجعل لقلبك نصيبًا من يومك.",
        "ابدأ بأيسر ما تقدر عليه.",
        "ربّ زدني علمًا.",
        "ألا بذكر الله تطمئن القلوب.",
        "كل يوم بداية جديدة.",
        "ما تيسّر لك اليوم، يكفي.",
        "رزقك الله حلاوة الطاعة.",
    )
    /**
     * The line rotates daily. For example, day 45 gives index 45 % 10 = 5.
     */
    fun line(now: Long = System.currentTimeMillis()): String =
        lines[Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.DAY_OF_YEAR) % lines.size]

    @JvmField
    var noAnim = false
}
