/*
 * Supplies the app's daily devotional content and tracks which daily sunnah practices the user has
 * marked done today. The three fixed lists hold Quranic supplications, short hadiths and practices
 * with their evidence. hadithToday picks one hadith deterministically from the current time, so
 * every call on the same day returns the same entry. Practice progress lives in two
 * shared-preference entries, "sn_day" and "sn_keys", which doneToday reads, toggle rewrites, and
 * isDone, doneCount and summary build on. Stored keys count only while "sn_day" equals the current
 * day key, so progress effectively resets each calendar day without any cleanup step.
 */
package com.calnovio.sallialayh

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// المحتوى اليومي: أدعية، حديث اليوم، ومتابعة سنن يومية.
object Daily {

    // ── أدعية من القرآن ─────────────────────────────────────────
    data class Dua(val text: String, val ref: String, val cat: String)

    /**
     * Each entry pairs the supplication text with ref, a surah-and-verse reference string, and
     * cat, a short topic label; nothing in this object reads the list, so its order matters only
     * to callers.
     */
    val duas: List<Dua> = listOf(
        Dua("\u0648\u064e\u0645\u0650\u0646\u0652\u0647\u064f\u0645 \u0645\u064e\u0651\u0646 \u064a\u064e\u0642\u064f\u0648\u0644\u064f \u0631\u064e\u0628\u064e\u0651\u0646\u064e\u0627\u0653 \u0621\u064e\u0627\u062a\u0650\u0646\u064e\u0627 \u0641\u0650\u0649 \u0671\u0644\u062f\u064f\u0651\u0646\u0652\u064a\u064e\u0627 \u062d\u064e\u0633\u064e\u0646\u064e\u0629\u064b \u0648\u064e\u0641\u0650\u0649 \u0671\u0644\u0652\u0640\u064e\u0654\u0627\u062e\u0650\u0631\u064e\u0629\u0650 \u062d\u064e\u0633\u064e\u0646\u064e\u0629\u064b \u0648\u064e\u0642\u0650\u0646\u064e\u0627 \u0639\u064e\u0630\u064e\u0627\u0628\u064e \u0671\u0644\u0646\u064e\u0651\u0627\u0631\u0650", "البقرة ٢٠١", "خير الدنيا والآخرة"),
        Dua("\u0648\u064e\u0644\u064e\u0645\u064e\u0651\u0627 \u0628\u064e\u0631\u064e\u0632\u064f\u0648\u0627\u06df \u0644\u0650\u062c\u064e\u0627\u0644\u064f\u0648\u062a\u064e \u0648\u064e\u062c\u064f\u0646\u064f\u0648\u062f\u0650\u0647\u0650\u06e6 \u0642\u064e\u0627\u0644\u064f\u0648\u0627\u06df \u0631\u064e\u0628\u064e\u0651\u0646\u064e\u0627\u0653 \u0623\u064e\u0641\u0652\u0631\u0650\u063a\u0652 \u0639\u064e\u0644\u064e\u064a\u0652\u0646\u064e\u0627 \u0635\u064e\u0628\u0652\u0631\u064b\u0627 \u0648\u064e\u062b\u064e\u0628\u0650\u0651\u062a\u0652 \u0623\u064e\u0642\u0652\u062f\u064e\u0627\u0645\u064e\u0646\u064e\u0627 \u0648\u064e\u0671\u0646\u0635\u064f\u0631\u0652\u0646\u064e\u0627 \u0639\u064e\u0644\u064e\u0649 \u0671\u0644\u0652\u0642\u064e\u0648\u0652\u0645\u0650 \u0671\u0644\u0652\u0643\u064e\u0640\u0670\u0641\u0650\u0631\u0650\u064a\u0646\u064e", "البقرة ٢٥٠", "الصبر والثبات"),
        Dua("رَبَّنَا لَا تُزِغْ قُلُوبَنَا بَعْدَ إِذْ هَدَيْتَنَا وَهَبْ لَنَا مِن لَّدُنكَ رَحْمَةً ۚ إِنَّكَ أَنتَ ٱلْوَهَّابُ", "آل عمران ٨", "الثبات على الهداية"),
        Dua("\u0641\u064e\u062a\u064e\u0639\u064e\u0640\u0670\u0644\u064e\u0649 \u0671\u0644\u0644\u064e\u0651\u0647\u064f \u0671\u0644\u0652\u0645\u064e\u0644\u0650\u0643\u064f \u0671\u0644\u0652\u062d\u064e\u0642\u064f\u0651 \u06d7 \u0648\u064e\u0644\u064e\u0627 \u062a\u064e\u0639\u0652\u062c\u064e\u0644\u0652 \u0628\u0650\u0671\u0644\u0652\u0642\u064f\u0631\u0652\u0621\u064e\u0627\u0646\u0650 \u0645\u0650\u0646 \u0642\u064e\u0628\u0652\u0644\u0650 \u0623\u064e\u0646 \u064a\u064f\u0642\u0652\u0636\u064e\u0649\u0670\u0653 \u0625\u0650\u0644\u064e\u064a\u0652\u0643\u064e \u0648\u064e\u062d\u0652\u064a\u064f\u0647\u064f\u06e5 \u06d6 \u0648\u064e\u0642\u064f\u0644 \u0631\u064e\u0651\u0628\u0650\u0651 \u0632\u0650\u062f\u0652\u0646\u0650\u0649 \u0639\u0650\u0644\u0652\u0645\u064b\u0627", "طه ١١٤", "طلب العلم"),
        Dua("قَالَ رَبِّ ٱشْرَحْ لِى صَدْرِى ۝ وَيَسِّرْ لِىٓ أَمْرِى ۝ وَٱحْلُلْ عُقْدَةً مِّن لِّسَانِى ۝ يَفْقَهُوا۟ قَوْلِى", "طه ٢٥-٢٨", "تيسير الكلام"),
        Dua("\u0648\u064e\u0671\u0644\u064e\u0651\u0630\u0650\u064a\u0646\u064e \u064a\u064e\u0642\u064f\u0648\u0644\u064f\u0648\u0646\u064e \u0631\u064e\u0628\u064e\u0651\u0646\u064e\u0627 \u0647\u064e\u0628\u0652 \u0644\u064e\u0646\u064e\u0627 \u0645\u0650\u0646\u0652 \u0623\u064e\u0632\u0652\u0648\u064e\u0670\u062c\u0650\u0646\u064e\u0627 \u0648\u064e\u0630\u064f\u0631\u0650\u0651\u064a\u064e\u0651\u0640\u0670\u062a\u0650\u0646\u064e\u0627 \u0642\u064f\u0631\u064e\u0651\u0629\u064e \u0623\u064e\u0639\u0652\u064a\u064f\u0646\u064d \u0648\u064e\u0671\u062c\u0652\u0639\u064e\u0644\u0652\u0646\u064e\u0627 \u0644\u0650\u0644\u0652\u0645\u064f\u062a\u064e\u0651\u0642\u0650\u064a\u0646\u064e \u0625\u0650\u0645\u064e\u0627\u0645\u064b\u0627", "الفرقان ٧٤", "الأهل والذرية"),
        Dua("\u0648\u064e\u0625\u0650\u0630\u0652 \u064a\u064e\u0631\u0652\u0641\u064e\u0639\u064f \u0625\u0650\u0628\u0652\u0631\u064e\u0670\u0647\u0650\u0640\u06e7\u0645\u064f \u0671\u0644\u0652\u0642\u064e\u0648\u064e\u0627\u0639\u0650\u062f\u064e \u0645\u0650\u0646\u064e \u0671\u0644\u0652\u0628\u064e\u064a\u0652\u062a\u0650 \u0648\u064e\u0625\u0650\u0633\u0652\u0645\u064e\u0640\u0670\u0639\u0650\u064a\u0644\u064f \u0631\u064e\u0628\u064e\u0651\u0646\u064e\u0627 \u062a\u064e\u0642\u064e\u0628\u064e\u0651\u0644\u0652 \u0645\u0650\u0646\u064e\u0651\u0627\u0653 \u06d6 \u0625\u0650\u0646\u064e\u0651\u0643\u064e \u0623\u064e\u0646\u062a\u064e \u0671\u0644\u0633\u064e\u0651\u0645\u0650\u064a\u0639\u064f \u0671\u0644\u0652\u0639\u064e\u0644\u0650\u064a\u0645\u064f", "البقرة ١٢٧", "قبول العمل"),
        Dua("\u0644\u064e\u0627 \u064a\u064f\u0643\u064e\u0644\u0650\u0651\u0641\u064f \u0671\u0644\u0644\u064e\u0651\u0647\u064f \u0646\u064e\u0641\u0652\u0633\u064b\u0627 \u0625\u0650\u0644\u064e\u0651\u0627 \u0648\u064f\u0633\u0652\u0639\u064e\u0647\u064e\u0627 \u06da \u0644\u064e\u0647\u064e\u0627 \u0645\u064e\u0627 \u0643\u064e\u0633\u064e\u0628\u064e\u062a\u0652 \u0648\u064e\u0639\u064e\u0644\u064e\u064a\u0652\u0647\u064e\u0627 \u0645\u064e\u0627 \u0671\u0643\u0652\u062a\u064e\u0633\u064e\u0628\u064e\u062a\u0652 \u06d7 \u0631\u064e\u0628\u064e\u0651\u0646\u064e\u0627 \u0644\u064e\u0627 \u062a\u064f\u0624\u064e\u0627\u062e\u0650\u0630\u0652\u0646\u064e\u0627\u0653 \u0625\u0650\u0646 \u0646\u064e\u0651\u0633\u0650\u064a\u0646\u064e\u0627\u0653 \u0623\u064e\u0648\u0652 \u0623\u064e\u062e\u0652\u0637\u064e\u0623\u0652\u0646\u064e\u0627 \u06da \u0631\u064e\u0628\u064e\u0651\u0646\u064e\u0627 \u0648\u064e\u0644\u064e\u0627 \u062a\u064e\u062d\u0652\u0645\u0650\u0644\u0652 \u0639\u064e\u0644\u064e\u064a\u0652\u0646\u064e\u0627\u0653 \u0625\u0650\u0635\u0652\u0631\u064b\u0627 \u0643\u064e\u0645\u064e\u0627 \u062d\u064e\u0645\u064e\u0644\u0652\u062a\u064e\u0647\u064f\u06e5 \u0639\u064e\u0644\u064e\u0649 \u0671\u0644\u064e\u0651\u0630\u0650\u064a\u0646\u064e \u0645\u0650\u0646 \u0642\u064e\u0628\u0652\u0644\u0650\u0646\u064e\u0627 \u06da \u0631\u064e\u0628\u064e\u0651\u0646\u064e\u0627 \u0648\u064e\u0644\u064e\u0627 \u062a\u064f\u062d\u064e\u0645\u0650\u0651\u0644\u0652\u0646\u064e\u0627 \u0645\u064e\u0627 \u0644\u064e\u0627 \u0637\u064e\u0627\u0642\u064e\u0629\u064e \u0644\u064e\u0646\u064e\u0627 \u0628\u0650\u0647\u0650\u06e6 \u06d6 \u0648\u064e\u0671\u0639\u0652\u0641\u064f \u0639\u064e\u0646\u064e\u0651\u0627 \u0648\u064e\u0671\u063a\u0652\u0641\u0650\u0631\u0652 \u0644\u064e\u0646\u064e\u0627 \u0648\u064e\u0671\u0631\u0652\u062d\u064e\u0645\u0652\u0646\u064e\u0627\u0653 \u06da \u0623\u064e\u0646\u062a\u064e \u0645\u064e\u0648\u0652\u0644\u064e\u0649\u0670\u0646\u064e\u0627 \u0641\u064e\u0671\u0646\u0635\u064f\u0631\u0652\u0646\u064e\u0627 \u0639\u064e\u0644\u064e\u0649 \u0671\u0644\u0652\u0642\u064e\u0648\u0652\u0645\u0650 \u0671\u0644\u0652\u0643\u064e\u0640\u0670\u0641\u0650\u0631\u0650\u064a\u0646\u064e", "البقرة ٢٨٦", "المغفرة والعفو")
    )

    // ── أحاديث قصيرة ثابتة صحيحة (يومية متغيرة) ───────────────
    data class Hadith(val text: String, val narrator: String, val book: String, val num: String, val grade: String, val lesson: String)
    /**
     * The order of this list fixes which hadith appears on which day through hadithToday, so
     * inserting, removing or reordering entries shifts the whole day-to-entry mapping; the list
     * must stay non-empty or the modulo there throws ArithmeticException.
     */
    val hadiths: List<Hadith> = listOf(
        Hadith("إِنَّمَا الأَعْمَالُ بِالنِّيَّاتِ، وَإِنَّمَا لِكُلِّ امْرِئٍ مَا نَوَى", "عمر بن الخطاب رضي الله عنه", "صحيح البخاري", "١", "صحيح", "النية هي اللي بتحدد قيمة العمل، مش حجمه."),
        Hadith("الدِّينُ النَّصِيحَةُ. قُلْنَا: لِمَنْ؟ قَالَ: لِلَّهِ، وَلِكِتَابِهِ، وَلِرَسُولِهِ، وَلِأَئِمَّةِ الْمُسْلِمِينَ وَعَامَّتِهِمْ", "تميم الداري رضي الله عنه", "صحيح مسلم", "٥٥", "صحيح", "الدين مش طقوس بس؛ النصيحة والصدق مع الله ومع الناس منه."),
        Hadith("لَا يُؤْمِنُ أَحَدُكُمْ حَتَّى يُحِبَّ لِأَخِيهِ مَا يُحِبُّ لِنَفْسِهِ", "أنس بن مالك رضي الله عنه", "صحيح البخاري", "١٣", "صحيح", "الإيمان بيكمل لما تحب للناس اللي بتحبه لنفسك."),
        Hadith("كُلُّ سُلَامَى مِنَ النَّاسِ عَلَيْهِ صَدَقَةٌ... وَالْكَلِمَةُ الطَّيِّبَةُ صَدَقَةٌ", "أبو هريرة رضي الله عنه", "صحيح البخاري", "٢٩٨٩", "صحيح", "الكلمة الطيبة صدقة، مش محتاجة فلوس ولا مجهود كبير."),
        Hadith("لَا تَدْخُلُونَ الْجَنَّةَ حَتَّى تُؤْمِنُوا، وَلَا تُؤْمِنُوا حَتَّى تَحَابُّوا، أَوَلَا أَدُلُّكُمْ عَلَى شَيْءٍ إِذَا فَعَلْتُمُوهُ تَحَابَبْتُمْ؟ أَفْشُوا السَّلَامَ بَيْنَكُمْ", "أبو هريرة رضي الله عنه", "صحيح مسلم", "٥٤", "صحيح", "السلام بين الناس باب للمحبة، والمحبة باب للإيمان.")
    )
    /**
     * The default argument lets callers and tests pass a fixed timestamp and get the same result.
     */
    fun hadithToday(now: Long = System.currentTimeMillis()): Hadith {
        // Days are counted since the epoch in UTC, so the choice changes at UTC midnight rather
        // than local midnight; floorDiv rounds toward negative infinity, so a time just before the
        // epoch gives -1, not 0.
        val days = Math.floorDiv(now, 24L * 3600 * 1000).toInt()
        // Adding size before the second modulo keeps the index non-negative even when days is
        // negative; for example days = -1 with 5 hadiths gives (-1 + 5) % 5 = 4, and days = 7
        // gives 7 % 5 = 2.
        val idx = ((days % hadiths.size) + hadiths.size) % hadiths.size
        return hadiths[idx]
    }

    // ── سنن يومية بدليل ─────────────────────────────────────────
    data class Sunnah(
        val key: String, val title: String, val desc: String,
        val evidence: String, val source: String, val grade: String
    )

    /**
     * key is the string that toggle stores in preferences, so keys must be unique and must not
     * contain a comma, which is the stored separator; renaming a key makes that day's saved mark
     * stop counting. The list size is the denominator shown by summary.
     */
    val sunnahs: List<Sunnah> = listOf(
        Sunnah("siwak", "السواك", "سنة قبل الصلاة وعند الوضوء، وبتنضف الفم وترضي الرب.",
            "لَوْلَا أَنْ أَشُقَّ عَلَى أُمَّتِي لَأَمَرْتُهُمْ بِالسِّوَاكِ",
            "صحيح البخاري ٧٢٤٠", "صحيح"),
        Sunnah("salam", "إفشاء السلام", "سلّم على اللي تعرفه واللي ما تعرفهوش، وابدأ بالسلام قبل الكلام.",
            "أَفْشُوا السَّلَامَ بَيْنَكُمْ",
            "صحيح مسلم ٥٤", "صحيح"),
        Sunnah("right", "ابدأ باليمين", "في الوضوء والترجل واللبس والأكل، النبي ﷺ كان بيحب يبدأ بيمينه.",
            "أَنَّهُ كَانَ يُعْجِبُهُ التَّيَمُّنُ مَا اسْتَطَاعَ فِي تَرَجُّلِهِ وَوُضُوئِهِ",
            "صحيح البخاري ٥٩٢٦", "صحيح"),
        Sunnah("bismillah", "التسمية قبل الأكل", "قل «بسم الله» قبل ما تأكل، ولو نسيت في الأول قول «بسم الله أوله وآخره».",
            "إِذَا أَكَلَ أَحَدُكُمْ فَلْيَذْكُرِ اسْمَ اللَّهِ تَعَالَى، فَإِنْ نَسِيَ أَنْ يَذْكُرَ اسْمَ اللَّهِ تَعَالَى فِي أَوَّلِهِ فَلْيَقُلْ: بِسْمِ اللَّهِ أَوَّلَهُ وَآخِرَهُ",
            "سنن أبي داود ٣٧٦٧", "لم يحكم عليه أبو داود")
    )

    /**
     * Every read and write below goes through this single accessor, so all of them share the same
     * preferences file.
     */
    private fun sp(c: Context): SharedPreferences = Prefs.sp(c)
    /**
     * Produces eight ASCII digits, year then month then day, in the device's default time zone;
     * Locale.US keeps the digits Western regardless of device language, and a new formatter per
     * call means no SimpleDateFormat instance is shared between threads.
     */
    private fun dayKey(now: Long): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(now))

    /**
     * Returns the set of keys marked on the day of now, or an empty set when nothing has been
     * saved for that day.
     */
    private fun doneToday(c: Context, now: Long): Set<String> {
        /**
         * A missing "sn_day" reads as the empty default, which never equals a day key, so a fresh
         * install and a stale previous day both yield an empty set; the old "sn_keys" value is
         * left in place until the next toggle overwrites it.
         */
        if (sp(c).getString("sn_day", "") != dayKey(now)) return emptySet()
        /**
         * Splitting an empty string yields one empty element, which the filter drops, so an empty
         * stored value gives an empty set; toSet also collapses any duplicate keys.
         */
        return (sp(c).getString("sn_keys", "") ?: "").split(",").filter { it.isNotEmpty() }.toSet()
    }

    /**
     * Reads preferences on every call, so the answer reflects the latest toggle and turns false
     * once the day changes.
     */
    fun isDone(c: Context, key: String, now: Long = System.currentTimeMillis()): Boolean =
        key in doneToday(c, now)

    /**
     * Starts from today's set only, so the first toggle on a new day discards the previous day's
     * keys.
     */
    fun toggle(c: Context, key: String, now: Long = System.currentTimeMillis()) {
        val s = doneToday(c, now).toMutableSet()
        // add returns false when the key is already present, in which case it is removed; for
        // example stored "siwak,salam" toggled with "salam" becomes "siwak", and toggled again
        // with "salam" becomes "siwak,salam".
        if (!s.add(key)) s.remove(key)
        // Both entries are written in one edit so the day and its keys stay consistent; apply
        // commits to memory at once and writes to disk in the background, so a following isDone
        // sees the new state.
        sp(c).edit().putString("sn_day", dayKey(now)).putString("sn_keys", s.joinToString(",")).apply()
    }

    /**
     * Counts only stored keys that match an entry in sunnahs, so an unknown or renamed key never
     * inflates the total; with "siwak,old" stored, the result is 1.
     */
    fun doneCount(c: Context, now: Long = System.currentTimeMillis()): Int =
        doneToday(c, now).count { k -> sunnahs.any { it.key == k } }

    /**
     * Builds the short status line for today's practice progress.
     */
    fun summary(c: Context, now: Long = System.currentTimeMillis()): String {
        val n = doneCount(c, now)
        // Zero done gets an encouraging prompt instead of a "0 of N" line.
        if (n == 0) return "ابدأ بسنة واحدة النهاردة"
        // Both numbers go through Ui.ar before being placed in the sentence; the total is the full
        // length of sunnahs, so adding a practice raises it at once.
        return "خلصت ${Ui.ar(n)} من ${Ui.ar(sunnahs.size)} سنن النهاردة"
    }
}
