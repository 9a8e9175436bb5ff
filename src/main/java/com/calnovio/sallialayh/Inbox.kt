/*
 * Keeps a capped message log as one JSON array string in private shared preferences, with the
 * oldest entry first and short keys for category, title, body and time. Each write loads the whole
 * array, filters or appends, and saves it back. These read-modify-write methods are synchronized
 * on the object so that overlapping calls do not drop each other's changes. A separate seen
 * timestamp drives the unread count.
 */
package com.calnovio.sallialayh

import org.json.JSONArray
import org.json.JSONObject

/** Local message log kept in shared preferences. */
object Inbox {
    const val DAY = "day"
    const val IMPORTANT = "important"
    const val UPDATE = "update"
    const val AUTO = "auto"

    /**
     * Maximum number of stored entries; add drops the oldest entries once the array grows past
     * this.
     */
    private const val CAP = 120

    class Entry(val cat: String, val title: String, val text: String, val at: Long)

    private fun prefs(c: android.content.Context) =
        c.getSharedPreferences("inbox", android.content.Context.MODE_PRIVATE)

    @Synchronized
    fun add(c: android.content.Context, cat: String, title: String, text: String) {
        val arr = load(c)
        arr.put(JSONObject().apply {
            put("c", cat); put("t", title); put("b", text)
            put("at", System.currentTimeMillis())
        })
        /**
         * New entries are appended, so index 0 holds the oldest. With 120 stored, one add removes
         * exactly one entry from the front.
         */
        while (arr.length() > CAP) arr.remove(0)
        prefs(c).edit().putString("items", arr.toString()).apply()
    }

    /**
     * Unparseable stored text yields an empty array, so the next write replaces it.
     */
    private fun load(c: android.content.Context): JSONArray = try {
        JSONArray(prefs(c).getString("items", "[]"))
    } catch (e: Exception) { JSONArray() }

    private fun save(c: android.content.Context, a: JSONArray) {
        prefs(c).edit().putString("items", a.toString()).apply()
    }

    /** Newest first. */
    fun list(c: android.content.Context): List<Entry> = load(c).let { arr ->
        (arr.length() - 1 downTo 0).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // An entry with no category reads as AUTO, the same default the clear and remove
            // filters use.
            Entry(o.optString("c", AUTO), o.optString("t"), o.optString("b"), o.optLong("at"))
        }
    }

    /** Count of entries newer than the last markSeen call. */
    fun unread(c: android.content.Context): Int {
        // Before any markSeen call the mark is 0, so every entry with a positive timestamp counts
        // as unread.
        val seen = prefs(c).getLong("seen", 0L)
        return list(c).count { it.at > seen }
    }

    fun markSeen(c: android.content.Context) {
        prefs(c).edit().putLong("seen", System.currentTimeMillis()).apply()
    }

    @Synchronized
    fun clearAuto(c: android.content.Context) {
        val old = load(c); val arr = JSONArray()
        for (i in 0 until old.length()) {
            val o = old.optJSONObject(i) ?: continue
            if (o.optString("c", AUTO) != AUTO) arr.put(o)
        }
        save(c, arr)
    }

    @Synchronized
    fun clearDay(c: android.content.Context) {
        val midnight = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
        val old = load(c); val arr = JSONArray()
        for (i in 0 until old.length()) {
            val o = old.optJSONObject(i) ?: continue
            // Drops only DAY entries stamped before today's local midnight; today's DAY entries
            // and all other categories stay.
            if (!(o.optString("c", AUTO) == DAY && o.optLong("at") < midnight)) arr.put(o)
        }
        save(c, arr)
    }

    /** Removes one category of entries. */
    @Synchronized
    fun remove(c: android.content.Context, cat: String) {
        val old = load(c); val arr = JSONArray()
        for (i in 0 until old.length()) {
            val o = old.optJSONObject(i) ?: continue
            if (o.optString("c", AUTO) != cat) arr.put(o)
        }
        save(c, arr)
    }
}
