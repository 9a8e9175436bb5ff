/*
 * Serializes the favorites, the reading page and the bookmarks to JSON and reads them back. export
 * builds the file from stored preferences through toJson and hands it to a share chooser. restore
 * reads a file with parse and parseBookmarks and merges the result into the stored preferences
 * instead of replacing them. known lets a caller check how many of the restored keys still match
 * azkar in AdhkarData.
 */
package com.calnovio.sallialayh

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.widget.Toast
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Backup & restore of the favorite azkar, the place in the mushaf and the
// bookmarks, as a small JSON file the user keeps wherever they like.
object Backup {
    const val FILE = "salli-backup.json"

    /**
     * Favorites are sorted, so two exports of the same set give identical text. The output is
     * indented by two spaces.
     */
    fun toJson(
        favs: Set<String>, quranPage: Int,
        bookmarks: List<Int> = emptyList(), now: Long = System.currentTimeMillis()
    ): String =
        JSONObject()
            .put("app", "salli")
            .put("version", 2)
            .put("exportedAt", now)
            .put("quranPage", quranPage)
            .put("favs", JSONArray(favs.sorted()))
            .put("bookmarks", JSONArray(bookmarks))
            .toString(2)

    // Bookmarks are parsed separately; a file without them yields an empty list.
    fun parseBookmarks(text: String): List<Int> = try {
        // Entries that are not integers become -1. They are dropped along with any value outside
        // 1..569, and malformed JSON gives an empty list.
        val a = JSONObject(text).optJSONArray("bookmarks") ?: JSONArray()
        (0 until a.length()).map { a.optInt(it, -1) }.filter { it in 1..Khatma.PAGES }
    } catch (e: Exception) { emptyList() }

    /** Parse → (favs, quranPage) or null if not one of our files. */
    fun parse(text: String): Pair<Set<String>, Int>? = try {
        val o = JSONObject(text)
        // A file whose "app" is not "salli" returns null, and so does any text that fails to
        // parse.
        if (o.optString("app") != "salli") null
        else {
            val a = o.optJSONArray("favs") ?: JSONArray()
            // Empty entries are dropped, and duplicates collapse into the set.
            val favs = (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }.toSet()
            // A missing quranPage yields -1, which is outside the range restore accepts, so the
            // current page is kept.
            Pair(favs, o.optInt("quranPage", -1))
        }
    } catch (e: Exception) { null }

    /** How many of these keys match a thikr we actually ship. */
    fun known(keys: Set<String>): Int {
        val ours = AdhkarData.everything().map { AdhkarData.key(it.second) }.toSet()
        return keys.count { it in ours }
    }

    /** Export: a chooser so the user picks where it goes (share/drive/etc). */
    fun export(c: Context) {
        try {
            // Written to the cache and shared through ShareProvider so the
            // receiving app gets a readable file.
            val dir = File(c.cacheDir, "shared").apply { mkdirs() }
            // Each export overwrites the previous file in the same cache folder.
            File(dir, FILE).writeText(toJson(Prefs.favs(c), Prefs.quranPage(c), Prefs.bookmarks(c)))
            val uri = ShareProvider.uriFor(FILE)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Some receivers read ClipData rather than EXTRA_STREAM; set
                // both so either kind of app can actually open it.
                clipData = ClipData.newRawUri("", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a Context that is not an
            // Activity.
            c.startActivity(
                Intent.createChooser(send, "حفظ نسخة المفضلة").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Toast.makeText(c, "تعذّر إنشاء النسخة الاحتياطية", Toast.LENGTH_LONG).show()
        }
    }

    /** Merge a parsed backup into local state. Returns how many items were new, or -1. */
    fun restore(c: Context, text: String): Int {
        val (bakFavs, bakPage) = parse(text) ?: return -1
        val before = Prefs.favs(c)
        val merged = before + bakFavs
        Prefs.sp(c).edit().putStringSet("favs", merged).apply()
        if (bakPage in 0..568) Prefs.setQuranPage(c, bakPage)
        val beforeBm = Prefs.bookmarks(c)
        Prefs.setBookmarks(c, beforeBm + parseBookmarks(text))
        // For example, local favs {a,b} merged with backup {b,c} gives {a,b,c}, so 1 new favorite.
        // Bookmark growth is read back after saving, so it counts only what setBookmarks actually
        // kept.
        val added = merged.size - before.size + (Prefs.bookmarks(c).size - beforeBm.size)
        return added
    }
}
