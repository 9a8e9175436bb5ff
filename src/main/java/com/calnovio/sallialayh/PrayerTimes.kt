/*
 * Works out the daily prayer times and schedules the approach alarm for them. Cached AlAdhan
 * timing responses are preferred, and a local astronomical calculation from the stored coordinates
 * is the fallback. ensureCache fills a JSON cache keyed by dd-MM-yyyy date, and timesFor reads it
 * through parse and applies each prayer's manual minute offset through shifted. next and
 * nextPrayer scan today and then tomorrow for the first time still ahead. refreshAndSchedule
 * refreshes the cache and widgets, then arms one broadcast alarm through the single PendingIntent
 * that cancel also targets, and show builds the notification when that alarm fires.
 */
package com.calnovio.sallialayh

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import org.json.JSONObject

/**
 * مواقيت الصلاة عبر AlAdhan: cache مسبق + حساب محلي كفولباك + دعاء عشوائي في إشعار التقريب.
 */
object PrayerTimes {
    const val LEAD_MIN = 15
    /**
     * pi puts this action on its Intent, so the alarm that cancel removes is matched by this
     * action together with the receiver component.
     */
    const val ACTION = "com.calnovio.sallialayh.PRAYER"
    // ترتيب العرض، واسم كل صلاة بالعربي
    val names = linkedMapOf("Fajr" to "الفجر", "Dhuhr" to "الظهر", "Asr" to "العصر", "Maghrib" to "المغرب", "Isha" to "العشاء")
    val duas = listOf(
        "اللَّهُمَّ أَعِنِّي عَلَىٰ ذِكْرِكَ وَشُكْرِكَ وَحُسْنِ عِبَادَتِكَ",
        "رَبِّ اجْعَلْنِي مُقِيمَ الصَّلَاةِ وَمِن ذُرِّيَّتِي ۚ رَبَّنَا وَتَقَبَّلْ دُعَاءِ"
    )
    // voices: ريسكورس الصوت لكل صلاة + اسمها العربي
    val voices = linkedMapOf(
        "Fajr" to (R.raw.p_fajr to "الفجر"), "Dhuhr" to (R.raw.p_dhuhr to "الظهر"),
        "Asr" to (R.raw.p_asr to "العصر"), "Maghrib" to (R.raw.p_maghrib to "المغرب"),
        "Isha" to (R.raw.p_isha to "العشاء"), "Jumaa" to (R.raw.p_jumaa to "الجمعة")
    )

    /**
     * Channel id for each sound key, for example "Maghrib" gives "salli_alarm_maghrib". show picks
     * it only when the key has a sound resource.
     */
    fun channelFor(k: String) = "salli_alarm_" + k.lowercase()

    // مدن جاهزة بإحداثياتها وطريقة الحساب
    val cities = listOf(
        // مصر
        City("القاهرة", 30.0444, 31.2357, 5), City("الإسكندرية", 31.2001, 29.9187, 5),
        City("الجيزة", 30.0131, 31.2089, 5), City("المنصورة", 31.0409, 31.3785, 5),
        City("طنطا", 30.7865, 31.0004, 5), City("الزقازيق", 30.5877, 31.5020, 5),
        City("دمياط", 31.4165, 31.8133, 5), City("بورسعيد", 31.2653, 32.3019, 5),
        City("الإسماعيلية", 30.5965, 32.2715, 5), City("السويس", 29.9668, 32.5498, 5),
        City("الفيوم", 29.3084, 30.8428, 5), City("المنيا", 28.1099, 30.7503, 5),
        City("أسيوط", 27.1783, 31.1859, 5), City("سوهاج", 26.5591, 31.6948, 5),
        City("الأقصر", 25.6872, 32.6396, 5), City("أسوان", 24.0889, 32.8998, 5),
        City("الغردقة", 27.2579, 33.8116, 5), City("شرم الشيخ", 27.9158, 34.3300, 5),
        // الحرمين (أم القرى)
        City("مكة المكرمة", 21.3891, 39.8579, 4), City("المدينة المنورة", 24.5247, 39.5692, 4)
    )
    /**
     * The first value is the method id sent to the API and passed to PrayerCalc.paramsFor. The
     * value 0 means automatic and is resolved by effectiveMethod.
     */
    val methods: List<Pair<Int, String>> = listOf(
        0 to "تلقائي حسب البلد",
        5 to "الهيئة المصرية العامة للمساحة",
        4 to "أم القرى - مكة المكرمة",
        3 to "رابطة العالم الإسلامي",
        1 to "جامعة العلوم الإسلامية - كراتشي",
        2 to "الجمعية الإسلامية بأمريكا الشمالية (ISNA)",
        13 to "رئاسة الشؤون الدينية التركية",
        16 to "الإمارات العربية المتحدة",
        9 to "الكويت",
        10 to "قطر",
        8 to "المنطقة الشرقية - السعودية"
    )

    /**
     * Coordinates inside latitude 22–32 and longitude 24.5–37 get method 5, and anything else gets
     * 3. Cairo at 30.04, 31.24 gives 5, while Mecca at latitude 21.39 is below 22 and gives 3.
     */
    fun methodFor(lat: Double, lon: Double) = if (lat in 22.0..32.0 && lon in 24.5..37.0) 5 else 3

    /**
     * Unknown ids get the same label as id 0.
     */
    fun methodName(v: Int) = methods.firstOrNull { it.first == v }?.second ?: "تلقائي حسب البلد"

    // طريقة الحساب الفعلية: طريقة السيرفر > اختيار المستخدم > تلقائي حسب البلد
    fun effectiveMethod(c: Context): Int {
        // At each level 0 means unset and falls through to the next one. Without stored
        // coordinates the result is 5.
        val srv = Prefs.serverMethod(c)
        if (srv != 0) return srv
        val chosen = Prefs.methodChosen(c)
        if (chosen != 0) return chosen
        val lat = Prefs.lat(c); val lon = Prefs.lon(c)
        return if (lat != null && lon != null) methodFor(lat, lon) else 5
    }

    fun fmt(day: Calendar) = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(day.time)

    /**
     * Returns the five prayers in the order of names, each cut to its first five characters, so a
     * value with a trailing suffix such as " (EET)" still reads as "04:12". A code other than 200,
     * a missing key or a malformed time throws inside the try and gives null.
     */
    fun parse(body: String): Map<String, String>? = try {
        val j = JSONObject(body)
        if (j.optInt("code") != 200) null else {
            val t = j.getJSONObject("data").getJSONObject("timings")
            names.keys.associateWith { k ->
                val s = t.getString(k).trim().take(5)
                require(s.matches(Regex("\\d{2}:\\d{2}")))
                s
            }.mapValues { it.value }.let { LinkedHashMap(it) }
        }
    } catch (_: Exception) { null }

    // طريقة الحساب اللي رجّعها السيرفر (meta.method.id)
    fun serverMethod(body: String): Int? = try {
        val id = JSONObject(body).getJSONObject("data").getJSONObject("meta")
            .getJSONObject("method").optInt("id", 0)
        // A missing id is read as 0, which is in range and comes back as 0, so effectiveMethod
        // treats it as unset. Ids above 20 give null.
        if (id in 0..20) id else null
    } catch (_: Exception) { null }

    /**
     * Connect and read each time out after 15 seconds. Any exception or non-200 status yields
     * null, and disconnect runs even when reading fails.
     */
    fun fetch(lat: Double, lon: Double, method: Int, day: Calendar): String? = try {
        val conn = (URL("https://api.aladhan.com/v1/timings/${fmt(day)}?latitude=$lat&longitude=$lon&method=$method")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 15000
        }
        try { if (conn.responseCode == 200) conn.inputStream.bufferedReader().readText() else null }
        finally { conn.disconnect() }
    } catch (_: Exception) { null }

    // مواقيت يوم: من cache AlAdhan أولاً، وإلا محرك الفلك الذاتي (يشتغل كفولباك بدون نت)
    fun timesFor(c: Context, day: Calendar): Map<String, String>? {
        // Cache entries hold whole response bodies. An entry that is absent or does not parse
        // sends the day to local calculation, and both paths get the same offsets.
        val raw = Prefs.cache(c).optString(fmt(day), "")
        if (raw.isEmpty()) return calculated(c, day)
        val base = parse(raw) ?: return calculated(c, day)
        return base.mapValues { (k, hhmm) -> shifted(hhmm, Prefs.offset(c, k)) }
    }

    // هل في بيانات مسبقة ليوم معيّن
    fun fromCache(c: Context, day: Calendar): Boolean =
        Prefs.cache(c).optString(fmt(day), "").isNotEmpty()

    // الفلك الذاتي كمصدر أولي/فولباك: بيحسب الصلوات من الإحداثيات، ويحترم الفروق اليدوية
    fun calculated(c: Context, day: Calendar): Map<String, String>? {
        val lat = Prefs.lat(c) ?: return null
        val lon = Prefs.lon(c) ?: return null
        val base = PrayerCalc.times(day, lat, lon, PrayerCalc.paramsFor(effectiveMethod(c))) ?: return null
        return base.mapValues { (k, hhmm) -> shifted(hhmm, Prefs.offset(c, k)) }
    }

    /**
     * Adds the offset and wraps within one day. "23:50" with +20 gives 1450 % 1440 = 10, which is
     * "00:10". "00:05" with -10 gives (-5 % 1440 + 1440) % 1440 = 1435, which is "23:55".
     */
    fun shifted(hhmm: String, off: Int): String {
        if (off == 0) return hhmm
        val m = ((hhmm.substring(0, 2).toInt() * 60 + hhmm.substring(3, 5).toInt() + off) % 1440 + 1440) % 1440
        return "%02d:%02d".format(Locale.US, m / 60, m % 60)
    }

    /**
     * Works on a clone, so the caller's Calendar keeps its value. The date is kept, the time is
     * replaced and seconds are zeroed.
     */
    fun at(day: Calendar, hhmm: String): Long = (day.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, hhmm.substring(0, 2).toInt()); set(Calendar.MINUTE, hhmm.substring(3, 5).toInt())
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** الإنذار القادم (منبّه التقريب فقط) أو null. */
    fun next(c: Context, now: Long): Triple<String, Long, Long>? {
        // Runs only while the approach alarm is on with a positive lead. It returns the key, the
        // prayer time and the fire time, which is the prayer time minus the lead. A prayer whose
        // fire time has passed is skipped: with a lead of 15 at 12:00, Dhuhr at 12:10 would fire
        // at 11:55, so the next prayer is chosen.
        if (Prefs.approachOn(c) && Prefs.approachLead(c) > 0) for (dayOff in 0..1) {
            val day = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_YEAR, dayOff) }
            val times = timesFor(c, day) ?: continue
            for ((k, hhmm) in times) {
                val t = at(day, hhmm); val fire = t - Prefs.approachLead(c) * 60_000L
                if (fire <= now) continue
                return Triple(k, t, fire)
            }
        }
        return null
    }

    /**
     * The request code and component are fixed, and extras do not count when PendingIntents are
     * matched, so every call refers to one PendingIntent. FLAG_UPDATE_CURRENT swaps in the new key
     * and time, which keeps at most one alarm pending.
     */
    private fun pi(c: Context, key: String, prayerAt: Long): PendingIntent =
        PendingIntent.getBroadcast(c, 79, Intent(c, PrayerReceiver::class.java).setAction(ACTION)
            .putExtra("key", key).putExtra("at", prayerAt),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun cancel(c: Context) {
        (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi(c.applicationContext, "", 0L))
    }

    /**
     * يملأ cache 31 يوم قدّام: اليوم وبكرة بيتجابوا دايماً، والباقي بيتوقف بعد فشلين.
     * يرجّع true لو اليوم أو بكرة لسه ناقصين (أو مفيش إحداثيات).
     */
    fun ensureCache(ctx: Context): Boolean {
        val lat = Prefs.lat(ctx) ?: return true; val lon = Prefs.lon(ctx) ?: return true
        // keep starts empty, so past days and entries that fail to parse are dropped when it is
        // saved.
        val cache = Prefs.cache(ctx); val keep = JSONObject()
        var failStreak = 0
        var todayTomorrowMissing = false
        for (off in 0..30) {
            val d = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, off) }
            val key = fmt(d); var v: String? = cache.optString(key, "")
            if (v.isNullOrEmpty() || parse(v) == null) {
                // Today and tomorrow are always fetched. failStreak is never reset after a
                // success, so once any two fetches fail, the remaining later days are skipped.
                if (off <= 1 || failStreak < 2) {
                    v = fetch(lat, lon, effectiveMethod(ctx), d)
                    // A successful fetch stores the server's method, and effectiveMethod then uses
                    // it for the fetches of the days that follow.
                    if ((v.isNullOrEmpty()) || parse(v) == null) { failStreak++; if (off <= 1) todayTomorrowMissing = true; v = "" }
                    else serverMethod(v)?.let { Prefs.setServerMethod(ctx, it) }
                } else v = ""
            }
            if (!v.isNullOrEmpty()) keep.put(key, v)
        }
        Prefs.setCache(ctx, keep)
        return todayTomorrowMissing
    }

    /** جدولة الإنذار + تحديث الداتا */
    fun refreshAndSchedule(c: Context) {
        val ctx = c.applicationContext
        // Turning prayer alerts off also removes any alarm already pending.
        if (!Prefs.prayerOn(ctx)) { cancel(ctx); return }
        if (Prefs.lat(ctx) == null || Prefs.lon(ctx) == null) return
        // ensureCache makes blocking network calls on the calling thread.
        val missingToday = ensureCache(ctx)                // اليوم/بكرة غايبين
        PrayerWidget.updateAll(ctx); PrayerWidget.scheduleRefresh(ctx)
        val n = next(ctx, System.currentTimeMillis())
        if (n != null) {
            val min30 = System.currentTimeMillis() + 30 * 60_000L
            // الكاش ناقص والإنذار الجاي بعد أكتر من 30 دقيقة: نصحى بعد 30 دقيقة ونحاول تاني
            val early = missingToday && n.third > min30
            Notifs.setAlarm(ctx, if (early) min30 else n.third,
                if (early) pi(ctx, "", 0L) else pi(ctx, n.first, n.second))
        } else {
            // Reached when the approach alarm is off or no times are available, so a new attempt
            // happens in 30 minutes.
            Notifs.setAlarm(ctx, System.currentTimeMillis() + 30 * 60_000L, pi(ctx, "", 0L))   // ضمان: نعيد المحاولة بعد 30 دقيقة
        }
    }

    /** الصلاة الجاية بعد now. يومان عشان نلقي اللي جاي بكرة الصبح */
    fun nextPrayer(c: Context, now: Long): Triple<String, String, Long>? {
        // Unlike next, it ignores the approach settings and returns the key, the HH:mm text and
        // the epoch time of the first prayer still ahead.
        for (dayOff in 0..1) {
            val day = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_YEAR, dayOff) }
            val times = timesFor(c, day) ?: continue
            for (k in names.keys) {
                val hhmm = times[k] ?: continue
                val t = at(day, hhmm)
                if (t > now) return Triple(k, hhmm, t)
            }
        }
        return null
    }

    fun leftText(ms: Long): String {
        // A negative duration is clamped to 0. 125 minutes gives 2 hours and 5 minutes.
        val mins = (ms / 60000).toInt().coerceAtLeast(0)
        return if (mins < 60) "بعد ${Ui.ar(mins)} د" else "بعد ${Ui.ar(mins / 60)} س و${Ui.ar(mins % 60)} د"
    }

    /**
     * Converts HH:mm to minutes since midnight before formatting, for example "13:05" becomes 785.
     */
    fun clockOf(hhmm: String) = Ui.clock(hhmm.substring(0, 2).toInt() * 60 + hhmm.substring(3, 5).toInt())

    /** إشعار التقريب: الوقت المعروض = وقت الصلاة نفسها (مش بداية التقريب). */
    fun show(c: Context, key: String, prayerAt: Long) {
        var name = names[key] ?: return
        // Dhuhr on a Friday is shown as Jumaa and uses the Jumaa voice and channel.
        val fri = key == "Dhuhr" && Calendar.getInstance().apply { timeInMillis = prayerAt }
            .get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
        if (fri) name = "الجمعة"
        // The 12-hour clock's digits are mapped through Ui.digits. The isolate marks U+2066 and
        // U+2069 keep the clock in left-to-right order inside the Arabic text.
        val clock = SimpleDateFormat("h:mm", Locale.US).format(Date(prayerAt)).map { ch ->
            if (ch in '0'..'9') Ui.digits[ch - '0'] else ch
        }.joinToString("")
        val meridiem = if (Calendar.getInstance().apply { timeInMillis = prayerAt }
                .get(Calendar.AM_PM) == Calendar.AM) "ص" else "م"
        val fmt = "\u2066$clock\u2069 $meridiem"
        val dua = duas[Random.nextInt(duas.size)]
        val sound = if (fri) "Jumaa" else key
        val soundRes = voices[sound]?.first ?: 0      // صوت الصلاة (والجمعة ليها صوتها)
        val ren = Ui.ar(Prefs.approachLead(c))
        // Remote.fill uses remote templates with these defaults, and the title and body both
        // receive all three placeholders, so either template may use any of them.
        val head = Remote.fill("notif_approach_body", "بعد {minutes} دقيقة، الساعة {clock}", "minutes" to ren, "clock" to fmt, "prayer" to name)
        // A prayer without a sound resource falls back to the generic channel.
        Notifs.post(c, 40, if (soundRes != 0) channelFor(sound) else Notifs.CH_PRAYER,
            Remote.fill("notif_approach_title", "اقتربت صلاة {prayer}", "prayer" to name, "minutes" to ren, "clock" to fmt),
            head, "$head\n\n$dua", soundRes)
    }
}
