/*
 * Reads and writes app settings in the private "salli" SharedPreferences, with one getter
 * returning its default and one setter per setting. Setters use apply, so writes reach disk
 * asynchronously, while later reads in the same process see the new value at once.
 *
 * The store also holds favorites, page bookmarks, theme, reminder switches and times, location and
 * calculation method, a JSON cache and Quran reader settings. Every getter supplies a default, and
 * several clamp or validate what they read. setPlace and setMethod also remove "cache" in the same
 * edit, so the next cache() call returns an empty object.
 */
package com.calnovio.sallialayh

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Preferences kept in the "salli" store. */
object Prefs {
    fun sp(c: Context): SharedPreferences = c.applicationContext.getSharedPreferences("salli", Context.MODE_PRIVATE)

    fun enabled(c: Context) = sp(c).getBoolean("enabled", false)
    fun setEnabled(c: Context, v: Boolean) = sp(c).edit().putBoolean("enabled", v).apply()

    fun interval(c: Context) = sp(c).getInt("interval", 15)
    fun setInterval(c: Context, v: Int) = sp(c).edit().putInt("interval", v).apply()

    fun sound(c: Context) = sp(c).getBoolean("sound", true)
    fun setSound(c: Context, v: Boolean) = sp(c).edit().putBoolean("sound", v).apply()

    // Quiet hours
    fun quiet(c: Context) = sp(c).getBoolean("quiet", false)
    fun setQuiet(c: Context, v: Boolean) = sp(c).edit().putBoolean("quiet", v).apply()

    /** Quiet-hours start/end as minutes-of-day (e.g. 23:00 → 1380, 06:00 → 360). */
    fun qStart(c: Context) = sp(c).getInt("qStart", 23 * 60)
    fun setQStart(c: Context, v: Int) = sp(c).edit().putInt("qStart", v).apply()
    /**
     * With the defaults the quiet window crosses midnight, since the start of 1380 exceeds the end
     * of 360; anything reading these values has to allow a start later than the end.
     */
    fun qEnd(c: Context) = sp(c).getInt("qEnd", 6 * 60)
    fun setQEnd(c: Context, v: Int) = sp(c).edit().putInt("qEnd", v).apply()

    /**
     * nextAt reads 0 until a value has been stored.
     */
    fun nextAt(c: Context) = sp(c).getLong("nextAt", 0L)
    fun setNextAt(c: Context, v: Long) = sp(c).edit().putLong("nextAt", v).apply()

    fun favs(c: Context): Set<String> = sp(c).getStringSet("favs", emptySet()) ?: emptySet()
    fun toggleFav(c: Context, key: String): Boolean {        // returns new state
        // Flips membership on a copy of the stored set and returns the new state: true if key was
        // just added, false if it was removed.
        val s = favs(c).toMutableSet(); val on = if (s.contains(key)) { s.remove(key); false } else { s.add(key); true }
        sp(c).edit().putStringSet("favs", s).apply(); return on
    }

    /**
     * Stored as comma-separated text. Pieces that are not integers or fall outside 1..569 are
     * dropped, then duplicates are removed and the rest sorted; for example "7,x,3,7,600" gives
     * [3,7]. An empty value gives an empty list.
     */
    fun bookmarks(c: Context): List<Int> = (sp(c).getString("bm","") ?: "").split(",").mapNotNull { it.toIntOrNull() }.filter { it in 1..Khatma.PAGES }.distinct().sorted()
    fun setBookmarks(c: Context, l: List<Int>) = sp(c).edit().putString("bm", l.distinct().sorted().joinToString(",")).apply()
    /**
     * Returns true when page is added. Only reading filters the range, so a page outside 1..569 is
     * saved yet absent from the next bookmarks() result.
     */
    fun toggleBookmark(c: Context, page: Int): Boolean {
        val l = bookmarks(c).toMutableList(); val on = if (l.contains(page)) { l.remove(page); false } else { l.add(page); true }
        setBookmarks(c, l); return on
    }
    fun theme(c: Context): Int = sp(c).getInt("theme", 0)
    fun setTheme(c: Context, v: Int) { sp(c).edit().putInt("theme", v).apply() }
    fun themeChosen(c: Context): Boolean = sp(c).getBoolean("theme_chosen", false)
    fun setThemeChosen(c: Context, v: Boolean) { sp(c).edit().putBoolean("theme_chosen", v).apply() }
    fun dark(c: Context): Boolean = sp(c).getBoolean("dark", true)
    fun setDark(c: Context, v: Boolean) { sp(c).edit().putBoolean("dark", v).apply() }

    fun fridayOn(c: Context): Boolean = sp(c).getBoolean("fridayOn", false)
    fun setFridayOn(c: Context, v: Boolean) { sp(c).edit().putBoolean("fridayOn", v).apply() }
    /**
     * Minutes after midnight, so 13:30 would be stored as 810.
     */
    fun fridayMin(c: Context): Int = sp(c).getInt("fridayMin", 9*60)     // default 9:00
    fun setFridayMin(c: Context, v: Int) { sp(c).edit().putInt("fridayMin", v).apply() }
    fun prayerOn(c: Context): Boolean = sp(c).getBoolean("prayerOn", false)
    /**
     * Clamped to 0..60 on both read and write, so a stored 90 reads as 60.
     */
    fun approachLead(c: Context): Int = sp(c).getInt("approach_lead", PrayerTimes.LEAD_MIN).coerceIn(0,60)
    fun setApproachLead(c: Context, v: Int) { sp(c).edit().putInt("approach_lead", v.coerceIn(0,60)).apply() }
    fun approachOn(c: Context): Boolean = sp(c).getBoolean("approach_on", true)
    fun setApproachOn(c: Context, v: Boolean) { sp(c).edit().putBoolean("approach_on", v).apply() }
    fun setPrayerOn(c: Context, v: Boolean) { sp(c).edit().putBoolean("prayerOn", v).apply() }

    // location
    fun locMode(c: Context): String = sp(c).getString("locMode", "gps") ?: "gps"
    fun setLocMode(c: Context, v: String) { sp(c).edit().putString("locMode", v).apply() }
    fun lat(c: Context): Double? = sp(c).getString("lat", null)?.toDoubleOrNull()
    fun lon(c: Context): Double? = sp(c).getString("lon", null)?.toDoubleOrNull()
    fun place(c: Context): String = sp(c).getString("place", "") ?: ""
    /**
     * Three separate keys hold methods: "method" is written by setPlace, "method_choice" by
     * setMethod, and "method_srv" by setServerMethod.
     */
    fun method(c: Context): Int = sp(c).getInt("method", 5)
    fun methodChosen(c: Context): Int = sp(c).getInt("method_choice", 0)
    fun setMethod(c: Context, v: Int) { sp(c).edit().putInt("method_choice", v).remove("cache").apply() }
    /**
     * Stored per key under "off_" plus key and clamped to -30..30 both ways; for example, saving
     * 45 keeps 30.
     */
    fun offset(c: Context, key: String): Int = sp(c).getInt("off_"+key, 0).coerceIn(-30,30)
    fun setOffset(c: Context, key: String, v: Int) { sp(c).edit().putInt("off_"+key, v.coerceIn(-30,30)).apply() }
    fun setPlace(c: Context, lat: Double, lon: Double, name: String, method: Int) {
        sp(c).edit().putString("lat", lat.toString()).putString("lon", lon.toString()).putString("place", name).putInt("method", method).remove("cache").apply()
    }
    fun serverMethod(c: Context): Int = sp(c).getInt("method_srv", 0)
    fun setServerMethod(c: Context, v: Int) { sp(c).edit().putInt("method_srv", v).apply() }

    // cache stored as a JSON object; an unreadable value yields an empty one
    fun cache(c: Context): JSONObject = try { JSONObject(sp(c).getString("cache","{}")?:"{}") } catch(e: Exception){ JSONObject() }
    fun setCache(c: Context, o: JSONObject) = sp(c).edit().putString("cache", o.toString()).apply()

    // Quran reader prefs
    fun qNight(c: Context): Boolean = sp(c).getBoolean("q_night", false)
    fun setQNight(c: Context, v: Boolean) { sp(c).edit().putBoolean("q_night", v).apply() }
    /**
     * Only 100, 125 or 150 pass. Any other stored value, such as 110 written through setQZoom,
     * reads as 100.
     */
    fun qZoom(c: Context): Int { val v = sp(c).getInt("q_zoom", 100); return if (v in listOf(100,125,150)) v else 100 }
    fun setQZoom(c: Context, v: Int) { sp(c).edit().putInt("q_zoom", v).apply() }
    fun qAwake(c: Context): Boolean = sp(c).getBoolean("q_awake", true)
    fun setQAwake(c: Context, v: Boolean) { sp(c).edit().putBoolean("q_awake", v).apply() }
    fun quranPage(c: Context): Int = sp(c).getInt("quranPage", 0)
    fun setQuranPage(c: Context, v: Int) { sp(c).edit().putInt("quranPage", v).apply() }
}
