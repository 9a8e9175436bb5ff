/*
 * Supplies the ordered after-prayer steps, taken from the remote list or the bundled fallback, and
 * keeps tap counters in the "salli" preferences for each day and prayer. The counters are keyed by
 * date, so counts start fresh each day. lastDue finds the most recent prayer that has begun from
 * today's PrayerTimes. syncBell uses it to put a question into Inbox once a day, guarded by a
 * dated answered flag and a dated already-posted flag. Counters, reset, active and doneCount all
 * go through step keys, so those keys must match between the remote and bundled lists.
 */
package com.calnovio.sallialayh

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * After-prayer adhkar — the sequence read after a prayer, each step with a counter.
 * Counts are kept per day per prayer. The Ayat al-Kursi and muawwidhat entries reuse
 * the bundled text.
 */
object AfterPrayer {

    /** Every step key, comma-separated. */
    private const val ALL = "istighfar,salam,la_manea,kursi,muawwidhat,tasbih,tahmid,takbir,tamam,dua"

    /** One step: a key, what to say, how many times, and the source note. */
    class Step(val key: String, val title: String, val body: String, val target: Int, val note: String)

    /**
     * Uses the section with this title, or else the first section. first() throws if
     * AdhkarData.sections is empty.
     */
    private fun ayat(): List<Dhikr> =
        (AdhkarData.sections.firstOrNull { it.title == "بعد الصلاة" } ?: AdhkarData.sections.first()).items

    /** The after-prayer steps — remote-overridable, falling back to the bundled text. */
    fun steps(): List<Step> = Remote.afterSteps() ?: bundled()

    /**
     * Expects the first four items in the order Ayat al-Kursi, Ikhlas, Falaq, Nas, and a missing
     * item becomes an empty string. A target of 0 means the step has no counter. In this list, six
     * steps have no counter and four do (3, 33, 33, 33), so doneCount starts at 6 of 10 before any
     * tap.
     */
    private fun bundled(): List<Step> {
        val k = ayat()
        val kursi = k.getOrNull(0)?.text.orEmpty()
        val ikhlas = k.getOrNull(1)?.text.orEmpty()
        val falaq = k.getOrNull(2)?.text.orEmpty()
        val nas = k.getOrNull(3)?.text.orEmpty()
        return listOf(
            Step("istighfar", "الاستغفار", "أَسْتَغْفِرُ اللَّهَ", 3, "ثلاث مرات · رواه مسلم ٥٩١"),
            Step("salam", "اللهم أنت السلام", "اللَّهُمَّ أَنْتَ السَّلَامُ وَمِنْكَ السَّلَامُ، تَبَارَكْتَ يَا ذَا الْجَلَالِ وَالْإِكْرَامِ", 0, "رواه مسلم ٥٩١"),
            Step("la_manea", "لا مانع لما أعطيت", "لَا إِلَٰهَ إِلَّا اللَّهُ وَحْدَهُ لَا شَرِيكَ لَهُ، لَهُ الْمُلْكُ وَلَهُ الْحَمْدُ وَهُوَ عَلَىٰ كُلِّ شَيْءٍ قَدِيرٌ، اللَّهُمَّ لَا مَانِعَ لِمَا أَعْطَيْتَ، وَلَا مُعْطِيَ لِمَا مَنَعْتَ، وَلَا يَنْفَعُ ذَا الْجَدِّ مِنْكَ الْجَدُّ", 0, "متفق عليه"),
            Step("kursi", "آية الكرسي", kursi, 0, "رواه النسائي في عمل اليوم والليلة، وصححه الألباني"),
            Step("muawwidhat", "الإخلاص والفلق والناس", "$ikhlas\n\n$falaq\n\n$nas", 0, "رواه أبو داود والترمذي، وقال: حسن صحيح"),
            Step("tasbih", "سبحان الله", "سُبْحَانَ اللَّهِ", 33, "ثلاث وثلاثون · رواه مسلم ٥٩٧"),
            Step("tahmid", "الحمد لله", "الْحَمْدُ لِلَّهِ", 33, "ثلاث وثلاثون · رواه مسلم ٥٩٧"),
            Step("takbir", "الله أكبر", "اللَّهُ أَكْبَرُ", 33, "ثلاث وثلاثون · رواه مسلم ٥٩٧"),
            Step("tamam", "تمام المائة", "لَا إِلَٰهَ إِلَّا اللَّهُ وَحْدَهُ لَا شَرِيكَ لَهُ، لَهُ الْمُلْكُ وَلَهُ الْحَمْدُ وَهُوَ عَلَىٰ كُلِّ شَيْءٍ قَدِيرٌ", 0, "تمام المائة · رواه مسلم ٥٩٧"),
            Step("dua", "الدعاء", "اللَّهُمَّ أَعِنِّي عَلَىٰ ذِكْرِكَ وَشُكْرِكَ وَحُسْنِ عِبَادَتِكَ", 0, "رواه أبو داود ١٥٢٢، وصححه الألباني")
        )
    }

    private fun sp(c: Context) = c.getSharedPreferences("salli", Context.MODE_PRIVATE)
    /**
     * Eight ASCII digits in year-month-day order, using the default time zone. Locale.US keeps the
     * digits Western whatever the device language.
     */
    private fun dayKey(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    /**
     * The key embeds the day, prayer and step, so yesterday's counts are simply never read again.
     */
    private fun key(prayer: String, step: String) = "pc_${dayKey()}_${prayer}_$step"

    fun count(c: Context, prayer: String, step: String): Int = sp(c).getInt(key(prayer, step), 0)

    /**
     * Read then write: apply saves in the background, but SharedPreferences updates its memory at
     * once, so a quick second tap reads the new value.
     */
    fun bump(c: Context, prayer: String, step: String): Int {
        val next = count(c, prayer, step) + 1
        sp(c).edit().putInt(key(prayer, step), next).apply()
        return next
    }

    /**
     * Removes only today's keys, and only for steps in the current list.
     */
    fun reset(c: Context, prayer: String) {
        val e = sp(c).edit()
        for (s in steps()) e.remove(key(prayer, s.key))
        e.apply()
    }

    // ---- Per-prayer asked-once tracking: ask about a prayer only after it has occurred.

    fun on(@Suppress("UNUSED_PARAMETER") c: Context): Boolean = true
    fun setOn(c: Context, v: Boolean) = sp(c).edit().putBoolean("ap_on", v).apply()

    // ---- Checklist: which steps to run after each prayer. ----

    /** Keys of the steps to run: every step, in order. */
    fun enabledKeys(@Suppress("UNUSED_PARAMETER") c: Context): List<String> =
        steps().map { it.key }

    fun setEnabled(c: Context, keys: List<String>) =
        sp(c).edit().putString("ap_steps", keys.joinToString(",")).apply()

    /** The steps to actually run, in step order; istighfar and dua are always kept. */
    fun active(c: Context): List<Step> {
        val enabled = enabledKeys(c)
        // istighfar and dua are kept even when they are missing from enabled. Order follows
        // steps(), not the order of enabled.
        return steps().filter { it.key in enabled || it.key == "istighfar" || it.key == "dua" }
    }

    /** A prayer that has begun today, and how many minutes ago. */
    class Due(val prayer: String, val minutesAgo: Int)

    /**
     * The last prayer in [PrayerTimes.names] that has already started today, or null if
     * none has started yet or prayer times are off.
     */
    fun lastDue(c: Context): Due? {
        /**
         * Returns null when prayer times are off or today's times can't be computed.
         */
        if (!Prefs.prayerOn(c)) return null
        val now = System.currentTimeMillis()
        val cal = Calendar.getInstance()
        val t = PrayerTimes.timesFor(c, cal) ?: return null
        var last: Due? = null
        for ((k, label) in PrayerTimes.names) {
            val hhmm = t[k] ?: continue
            // Turns "HH:mm" into epoch millis on the same day as cal.
            val at = PrayerTimes.at(cal, hhmm)
            // Later names overwrite earlier ones, so the last begun prayer in names order wins.
            // Minutes are truncated, so 125,000 ms gives 2.
            if (now >= at) last = Due(label, ((now - at) / 60_000).toInt())
        }
        return last
    }

    /**
     * The flag is dated, so an answer given today does not carry over to tomorrow.
     */
    fun answered(c: Context, prayer: String): Boolean = sp(c).getBoolean("ap_${dayKey()}_$prayer", false)
    fun markAnswered(c: Context, prayer: String) = sp(c).edit().putBoolean("ap_${dayKey()}_$prayer", true).apply()

    /**
     * Drop the "have you prayed this?" question into the bell for the current prayer
     * (the most recent one that's begun), once per day per prayer, and only if the user
     * hasn't already answered it. It re-asks each day since the flag is dated.
     */
    fun syncBell(c: Context) {
        // Any exception is swallowed, so the caller never fails because of the bell.
        try {
            if (!on(c)) return
            val due = lastDue(c) ?: return
            // Once the prayer is answered, no question is added for it.
            if (answered(c, due.prayer)) return          // they're past it — don't resurface
            val flag = "ap_bell_${dayKey()}_${due.prayer}"
            // The posted flag stops a second Inbox entry for the same prayer on the same day.
            if (sp(c).getBoolean(flag, false)) return    // already in the bell for today
            Inbox.add(
                c, Inbox.DAY,
                Remote.fill("after_prayer_question", "هل صليت {prayer}؟", "prayer" to due.prayer),
                Remote.fill("after_prayer_body", "أذكار ما بعد الصلاة وعدّادها في خطوات قصيرة. افتح التطبيق.")
            )
            // Written only after Inbox.add returns, so the flag marks an entry that was actually
            // added.
            sp(c).edit().putBoolean(flag, true).apply()
        } catch (_: Exception) {}
    }

    /** Steps finished for this prayer today: a counted step once it reaches its target;
     *  a step without a target always counts. */
    fun doneCount(c: Context, prayer: String): Int =
        steps().count { s -> if (s.target != 0) count(c, prayer, s.key) >= s.target else true }
}
