/*
 * Holds a list of dated occasions, taken from a JSON array saved in shared preferences or, if none
 * is saved, from a built-in list. It answers which occasions fall on today and which come next,
 * with days left. When today matches no saved range, it falls back to the Hijri helper's occasions
 * for today. syncBell pushes today's names to Inbox once per name per day, keeping a per-day
 * record in the same preferences.
 */
package com.calnovio.sallialayh

import android.content.Context
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * المناسبات الإسلامية: مواعيد محفوظة (مسحوبة أو مدمجة في التطبيق)،
 * مع الرجوع إلى الحساب الهجري المحلي (Hijri) عند الحاجة.
 */
object Occasions {

    /**
     * Dates are compared as zero-padded yyyy-MM-dd strings, so plain string order matches calendar
     * order.
     */
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    // المواعيد المدمجة في التطبيق (2027م)، تُستخدم إن لم توجد مواعيد محفوظة.
    private val BUILTIN = listOf(
        Item("ramadan",    "رمضان",                        "2027-02-08", "2027-03-08"),
        Item("laylat_alqadr","العشر الأواخر وليلة القدر",   "2027-02-28", "2027-03-08"),
        Item("eid_fitr",   "عيد الفطر المبارك",             "2027-03-09", "2027-03-11"),
        Item("dhul_hijja", "العشر الأوائل من ذي الحجة",     "2027-05-07", "2027-05-14"),
        Item("arafah",     "يوم عرفة",                      "2027-05-15", "2027-05-15"),
        Item("eid_adha",   "عيد الأضحى المبارك",            "2027-05-16", "2027-05-19"),
        Item("new_hijri",  "رأس السنة الهجرية",             "2027-06-06", "2027-06-06"),
        Item("tasu_a",     "تاسوعاء",                       "2027-06-14", "2027-06-14"),
        Item("ashura",     "يوم عاشوراء",                   "2027-06-15", "2027-06-15"),
        Item("mawlid",     "المولد النبوي الشريف",          "2027-08-14", "2027-08-14"),
        Item("isra",       "الإسراء والمعراج",              "2027-01-05", "2027-01-05"),
        Item("shaaban",    "ليلة النصف من شعبان",           "2027-01-23", "2027-01-23"),
        Item("isra2",      "الإسراء والمعراج",              "2027-12-25", "2027-12-25")
    )

    private fun prefs(c: Context) = c.getSharedPreferences("salli", Context.MODE_PRIVATE)

    /** يحفظ المواعيد (مصفوفة JSON) مع وقت الحفظ. */
    fun save(c: Context, arr: JSONArray?) {
        // A null or empty array is ignored, so the last saved list and its timestamp stay in
        // place.
        if (arr == null || arr.length() == 0) return
        prefs(c).edit()
            .putString("occ_json", arr.toString())
            .putLong("occ_at", System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns 0 when nothing has ever been saved, which stampLabel treats as using the built-in
     * dates.
     */
    fun stamp(c: Context) = prefs(c).getLong("occ_at", 0L)

    fun remote(c: Context): List<Item> {
        val raw = prefs(c).getString("occ_json", "") ?: return emptyList()
        if (raw.isEmpty()) return emptyList()
        return try {
            val a = JSONArray(raw); val out = mutableListOf<Item>()
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                // Entries without a full ten-character from date are skipped. A missing key falls
                // back to the from date, and a missing to makes a one-day occasion.
                val f = o.optString("from", ""); if (f.length < 10) continue
                out.add(Item(o.optString("key", f), o.optString("name", "مناسبة"), f,
                    o.optString("to", f)))
            }
            out
        } catch (e: Exception) { emptyList() }
    }

    private fun source(c: Context) = remote(c).ifEmpty { BUILTIN }
    private fun todayStr(): String = dayFmt.format(Date())

    /** مناسبات اليوم (أسماء). */
    fun today(c: Context): List<String> {
        val t = todayStr()
        // Both bounds are inclusive. For example, a range from the 8th to the 10th matches any day
        // from the 8th through the 10th.
        val ranged = source(c).filter { t >= it.from && t <= it.to }.map { it.name }
        if (ranged.isNotEmpty()) return ranged
        // إن لم يقع اليوم في أي موعد محفوظ: الحساب الهجري المحلي.
        return Hijri.occasionsOn(Hijri.of(System.currentTimeMillis())).map { it.name }
    }

    /**
     * القادم: أقرب n مناسبة بصيغة (اسم, عدد_الأيام_المتبقية)، مرتبة حسب القرب.
     * يُولَّد من المواعيد المحفوظة، أو احتياطيًا من المحوّل الهجري المحلي
     * (المناسبات الرئيسية فقط، بمسح الأيام من اليوم حتى 400 يوم قادم).
     */
    fun upcoming(c: Context, count: Int = 4): List<Pair<String, Int>> {
        val src = source(c)
        val now = System.currentTimeMillis()
        val out = mutableListOf<Pair<String, Int>>()
        if (src.isNotEmpty()) {
            for (it in src) {
                val d = try { (dayFmt.parse(it.from) ?: continue).time } catch (_: Exception) { continue }
                // Each from date parses to local midnight. An event later today that has already
                // started gives, say, -0.4 days, and ceil turns that into 0. An event 3.1 days
                // ahead gives 4. Only events whose start is at most one day in the past are kept,
                // because ceil yields -1 or less only after that.
                val left = kotlin.math.ceil((d - now) / 86_400_000.0).toInt()
                if (left >= 0) out.add(it.name to left)
            }
            // When every saved date has passed, the Hijri scan below gives what comes next.
            if (out.isNotEmpty()) return out.sortedBy { it.second }.take(count)
        }
        // last holds the previous day's occasion name, so an occasion spanning several consecutive
        // days is listed once, at its first day.
        var last = ""
        for (d in 0..400) {
            val h = Hijri.of(now + d * 86_400_000L)
            val ev = Hijri.occasionsOn(h).firstOrNull { it.major }
            if (ev != null) {
                if (ev.name != last) { out.add(ev.name to d); last = ev.name }
                if (out.size >= count) break
            }
        }
        return out
    }

    /** يضيف مناسبات اليوم إلى صندوق الإشعارات (مرة لكل مناسبة في اليوم). */
    fun syncBell(c: Context) {
        try {
            // The key carries today's date, so each day starts with an empty seen list.
            val key = "occ_seen_" + todayStr()
            val seen = prefs(c).getString(key, "") ?: ""
            val names = today(c)
            if (names.isEmpty()) return
            // seen is a "|"-joined list of names already sent today, and only names missing from
            // it are posted.
            val fresh = names.filter { it !in seen.split("|") }
            if (fresh.isEmpty()) return
            for (n in fresh) {
                Inbox.add(c, Inbox.DAY, n, "النهاردة " + n + " — تقبّل الله منك.")
            }
            // Filtering out empty parts drops the single "" that splitting an empty string
            // produces.
            prefs(c).edit().putString(key, (seen.split("|").filter { it.isNotEmpty() } + fresh).joinToString("|")).apply()
        } catch (_: Exception) {}
    }

    fun stampLabel(c: Context): String {
        val s = stamp(c); if (s == 0L) return "التواريخ الافتراضية اللي جوه التطبيق"
        return "آخر تحديث: " + java.text.SimpleDateFormat("d MMM", java.util.Locale("ar")).format(java.util.Date(s))
    }

    /**
     * from and to are inclusive yyyy-MM-dd strings.
     */
    class Item(val key: String, val name: String, val from: String, val to: String)
}
