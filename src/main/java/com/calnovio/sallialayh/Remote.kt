/*
 * Fetches a JSON config on a background thread, keeps it in memory and in the "salli"
 * SharedPreferences, and exposes optional sections of it (sections, books, audio links, text,
 * flags, after-prayer steps) to the rest of the app. Every accessor reads the shared volatile cfg
 * and returns null or the caller's default when a value is missing or invalid, so built-in data is
 * used instead. load should run before the accessors so the saved copy is restored, and pull or
 * autoPull then replace it through save.
 */
package com.calnovio.sallialayh

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * يسحب ملف الإعداد البعيد ويُطبّق قيمه فوق الافتراض الصلب داخل
 * التطبيق: الأذكار، الكتب، روابط الصوت، النصوص، مفاتيح العرض.
 *
 * المبدأ: كل قيمة في الإعداد اختيارية — إن غابت، يُستعمل الافتراض
 * القائم في الكود. آخر نسخة مسحوبة تُحفظ محليًا.
 */
object Remote {
    /**
     * Null means nothing is loaded, and every accessor then falls back.
     */
    @Volatile var cfg: JSONObject? = null       // آخر إعداد مسحوب
    /**
     * Epoch milliseconds of the last save; 0 means never saved.
     */
    @Volatile var stamp = 0L                    // ميلي وقت آخر سحب

    private fun sp(c: Context) = c.getSharedPreferences("salli", Context.MODE_PRIVATE)

    /** حمّل آخر نسخة محفوظة إلى الذاكرة. */
    fun load(c: Context) {
        // Corrupt stored JSON throws here and is caught, so a bad saved copy behaves like no copy.
        cfg = try { sp(c).getString("remote_json", null)?.let { JSONObject(it) } } catch (_: Exception) { null }
        // طبّق ألوان السمة المحفوظة فورًا
        Ui.applyRemoteColors(cfg?.optJSONArray("colors"))
        // Restored from storage so the autoPull interval carries across restarts.
        stamp = sp(c).getLong("remote_at", 0L)
    }

    fun save(c: Context, o: JSONObject) {
        cfg = o
        // Memory is updated first; the preferences are written asynchronously by apply.
        stamp = System.currentTimeMillis()
        sp(c).edit().putString("remote_json", o.toString()).putLong("remote_at", stamp).apply()
    }

    /** امسح الإعداد المحفوظ نهائيًا. */
    fun clear(c: Context) {
        cfg = null; stamp = 0L
        sp(c).edit().remove("remote_json").remove("remote_at").apply()
    }

    /** اسحب الآن (خيط خلفي)؛ تُستدعى done على الخيط الرئيسي بنتيجة السحب. */
    fun pull(c: Context, done: ((Boolean) -> Unit)? = null) {
        Thread {
            var ok = false
            try {
                val url = URL(Update.URL_JSON)
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000
                    setRequestProperty("User-Agent", "SalliAlayh")
                    setRequestProperty("Cache-Control", "no-cache")
                }
                // Reading responseCode sends the request; a non-2xx status leaves ok false and
                // keeps the previous config.
                val code = conn.responseCode
                if (code in 200..299) {
                    val txt = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    // A parse failure throws before save, so a malformed body never replaces the
                    // stored config.
                    val o = JSONObject(txt)
                    save(c, o)
                    Occasions.save(c, o.optJSONArray("occasions"))
                    Ui.applyRemoteColors(o.optJSONArray("colors"))
                    ok = true
                }
            } catch (_: Exception) {}
            // The callback, if given, is always posted to the main thread, on success and on
            // failure.
            done?.let { cb -> Handler(Looper.getMainLooper()).post { cb(ok) } }
        }.start()
    }

    /** سحب تلقائي إن مضت المدة المحدّدة بالدقائق منذ آخر سحب، أو لم يُحمَّل إعداد بعد. */
    fun autoPull(c: Context, minutes: Int = 30, done: ((Boolean) -> Unit)? = null) {
        // With minutes = 30 the limit is 1,800,000 ms, so a pull made 600,000 ms ago skips this
        // call. When cfg is null the pull always runs.
        if (System.currentTimeMillis() - stamp < minutes * 60_000L && cfg != null) return
        pull(c, done)
    }

    /**
     * An empty array counts the same as a missing key.
     */
    private fun arr(key: String): JSONArray? = cfg?.optJSONArray(key)?.takeIf { it.length() > 0 }

    /** الأذكار من الإعداد البعيد بالشكل List<Section> ذاته، أو null إن غابت. */
    fun adhkar(): List<Section>? {
        val a = arr("adhkar") ?: return null
        val out = ArrayList<Section>()
        for (i in 0 until a.length()) {
            val s = a.optJSONObject(i) ?: continue
            // Sections without a title or an items array are skipped. Items without text are
            // skipped too.
            val title = s.optString("title", "").takeIf { it.isNotEmpty() } ?: continue
            val its = s.optJSONArray("items") ?: continue
            val items = ArrayList<Dhikr>()
            for (j in 0 until its.length()) {
                val o = its.optJSONObject(j) ?: continue
                val t = o.optString("text", "").takeIf { it.isNotEmpty() } ?: continue
                items.add(Dhikr(t, o.optString("note", ""), o.optString("virtue", ""), o.optString("source", "")))
            }
            // A section whose items were all rejected is dropped. If nothing survives, null is
            // returned so the caller uses its built-in list.
            if (items.isNotEmpty()) out.add(Section(title, items))
        }
        return if (out.isEmpty()) null else out
    }

    /** الكتب من الإعداد البعيد بشكل Books.Book، أو null إن غابت. */
    fun books(): List<Books.Book>? {
        val a = arr("books") ?: return null
        val out = ArrayList<Books.Book>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val id = o.optString("id", "").takeIf { it.isNotEmpty() } ?: continue
            val title = o.optString("title", "").takeIf { it.isNotEmpty() } ?: continue
            // Only values beginning with "http" are accepted, which covers both http and https.
            val url = o.optString("url", "").takeIf { it.startsWith("http") } ?: continue
            out.add(Books.Book(id, title, o.optString("author", ""), url,
                o.optString("size", ""), o.optInt("pages", 0), o.optString("note", "")))
        }
        return if (out.isEmpty()) null else out
    }

    /** رابط صوت بالمفتاح key (أو null). */
    fun audio(key: String): String? =
        cfg?.optJSONObject("audio")?.optString(key, "")?.takeIf { it.startsWith("http") }

    /** نصّ معدَّل، أو الافتراضي. */
    fun wording(key: String, def: String): String =
        cfg?.optJSONObject("wording")?.optString(key, "")?.takeIf { it.isNotEmpty() } ?: def

    /** wording مع إحلال {مفاتيح} بالقيم المعطاة. */
    fun fill(key: String, def: String, vararg pairs: Pair<String, String>): String {
        var s = wording(key, def)
        // Pairs are applied in order. With def "{n} times" and "n" to "33", the result is "33
        // times".
        for ((k, v) in pairs) s = s.replace("{$k}", v)
        return s
    }

    /** علَم عرض فوري (بلا إصدار). */
    fun flag(name: String, def: Boolean): Boolean =
        cfg?.optJSONObject("flags")?.let { if (it.has(name)) it.optBoolean(name, def) else null } ?: def

    /** خطوات بعد الصلاة من الإعداد البعيد، أو null إن غابت. */
    fun afterSteps(): List<AfterPrayer.Step>? {
        val a = arr("after_prayer") ?: return null
        val out = ArrayList<AfterPrayer.Step>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            // key, title and body are all required. target defaults to 0 and note defaults to
            // empty.
            val key = o.optString("key", "").takeIf { it.isNotEmpty() } ?: continue
            val title = o.optString("title", "").takeIf { it.isNotEmpty() } ?: continue
            val body = o.optString("body", "").takeIf { it.isNotEmpty() } ?: continue
            out.add(AfterPrayer.Step(key, title, body, o.optInt("target", 0), o.optString("note", "")))
        }
        return if (out.isEmpty()) null else out
    }
}
