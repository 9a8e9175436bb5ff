/*
 * Converts epoch milliseconds to Umm al-Qura Hijri dates shifted by a user day offset, and back.
 * It also looks up Islamic occasions in a fixed table. `offset` loads the shift from preferences
 * and `setOffset` saves it, both clamped to -2..2. `of` and `firstOf` apply the shift in opposite
 * directions. `offset` should run before conversions so the stored shift is used.
 */
package com.calnovio.sallialayh

import android.content.Context
import android.icu.util.IslamicCalendar

object Hijri {
    val months = arrayOf("مُحَرَّم","صَفَر","رَبِيع الأَوَّل","رَبِيع الآخِر","جُمَادَى الأُولَى","جُمَادَى الآخِرَة","رَجَب","شَعْبَان","رَمَضَان","شَوَّال","ذُو القَعْدَة","ذُو الحِجَّة")
    private fun cal() = IslamicCalendar().apply { setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA) }
    var offsetDays = 0
    fun offset(c: Context) { offsetDays = Prefs.sp(c).getInt("hijri_off", 0).coerceIn(-2, 2) }
    fun setOffset(c: Context, v: Int) { offsetDays = v.coerceIn(-2, 2); Prefs.sp(c).edit().putInt("hijri_off", offsetDays).apply() }
    fun of(millis: Long): HDay {
        // With offsetDays = 1, the instant moves forward 86,400,000 ms, so the date read is one
        // day later.
        val c = cal(); c.timeInMillis = millis + offsetDays * 86_400_000L
        return HDay(c.get(IslamicCalendar.YEAR), c.get(IslamicCalendar.MONTH), c.get(IslamicCalendar.DAY_OF_MONTH))
    }
    /**
     * Subtracts the shift that `of` adds, so `of(firstOf(y, m))` gives day 1 of month m.
     */
    fun firstOf(y: Int, m: Int): Long = firstRaw(y, m) - offsetDays * 86_400_000L

    private fun firstRaw(y: Int, m: Int): Long {
        val c = cal()
        // Seconds and milliseconds are kept from the current time; only the fields set below
        // change.
        c.timeInMillis = System.currentTimeMillis()
        c.set(IslamicCalendar.DAY_OF_MONTH, 1); c.set(IslamicCalendar.YEAR, y); c.set(IslamicCalendar.MONTH, m)
        // Noon puts the instant mid-day, away from either midnight.
        c.set(IslamicCalendar.HOUR_OF_DAY, 12); c.set(IslamicCalendar.MINUTE, 0)
        return c.timeInMillis
    }
    fun length(y: Int, m: Int): Int {
        val c = cal(); c.timeInMillis = firstRaw(y, m)
        // Gives 29 or 30, read from the unshifted first day.
        return c.getActualMaximum(IslamicCalendar.DAY_OF_MONTH)
    }

    // month = -1 يعني كل الأشهر ما عدا ذي الحجة
    val occasions = listOf(
        Occasion(0, 1, 1, "رأس السنة الهجرية", true),
        Occasion(0, 9, 9, "تاسوعاء (يُستحب صيامه)", false),
        Occasion(0, 10, 10, "يوم عاشوراء (يُستحب صيامه)", true),
        Occasion(2, 12, 12, "المولد النبوي الشريف (على المشهور)", true),
        Occasion(6, 27, 27, "الإسراء والمعراج (على المشهور)", true),
        Occasion(7, 15, 15, "ليلة النصف من شعبان", true),
        Occasion(8, 1, 1, "أول أيام رمضان", true),
        Occasion(8, 27, 27, "ليلة ٢٧ من رمضان (تُرجى فيها ليلة القدر)", true),
        Occasion(9, 1, 1, "عيد الفطر المبارك", true),
        Occasion(11, 1, 9, "العشر الأوائل من ذي الحجة", false),
        Occasion(11, 9, 9, "يوم عرفة", true),
        Occasion(11, 10, 10, "عيد الأضحى المبارك", true),
        Occasion(11, 11, 13, "أيام التشريق", false),
        Occasion(-1, 13, 15, "الأيام البيض (يُستحب صيامها)", false)
    )
    /**
     * A month -1 entry matches days 13–15 of any month but index 11, so Dhu al-Hijjah 13 matches
     * only the Tashriq entry.
     */
    fun occasionsOn(h: HDay): List<Occasion> = occasions.filter {
        (it.month == h.m || (it.month == -1 && h.m != 11)) && h.d in it.from..it.to
    }

    /**
     * Scans from tomorrow (i = 1) and returns the first major occasion with its day count, or null
     * after 400 days.
     */
    fun nextMajor(now: Long = System.currentTimeMillis()): Pair<Occasion, Int>? {
        for (i in 1..400) {
            val t = now + i * 86_400_000L
            val o = occasionsOn(of(t)).firstOrNull { it.major }
            if (o != null) return o to i
        }
        return null
    }

    fun label(h: HDay) = "${Ui.ar(h.d)} ${months[h.m]} ${Ui.ar(h.y)} هـ"
    /**
     * Zero or negative n falls through to the last branch.
     */
    fun inDays(n: Int) = when {
        n == 1 -> "بكرة"; n == 2 -> "بعد بكرة"
        n in 3..10 -> "بعد ${Ui.ar(n)} أيام"
        else -> "بعد ${Ui.ar(n)} يومًا"
    }
}
