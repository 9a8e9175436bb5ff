/*
 * Loads two line-aligned asset editions of "surah|ayah|text" rows, pairs them into Ayah records
 * once, and answers multi-word searches against the normalised plain text. all() parses both files
 * through read(), keeps an index only when surah and verse agree, and caches the list in loaded.
 * search() calls all() first, then builds plainCache, a normalised copy whose index i matches
 * loaded[i].
 */
package com.calnovio.sallialayh

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.Normalizer

/**
 * Local Quran search. Loads the simple + Uthmani editions shipped in app
 * assets (quran_simple.txt / quran_uthmani.txt, format "surah|ayah|text"),
 * aligned line-by-line so each ayah has both forms.
 */
object QuranText {

    class Ayah(val surah: Int, val ayah: Int, val uthmani: String, val plain: String)

    private var loaded: List<Ayah>? = null
    private var plainCache: List<String>? = null

    /**
     * After the first call, the cached list is returned without reading assets. Pairing is
     * strictly by position: index i is dropped when the simple file has no row i or its surah or
     * verse differs, and no other row is tried in its place.
     */
    fun all(c: Context): List<Ayah> {
        loaded?.let { return it }
        val simple = read(c, "quran_simple.txt")
        val uthmani = read(c, "quran_uthmani.txt")
        val out = ArrayList<Ayah>(uthmani.size)
        for (i in uthmani.indices) {
            val u = uthmani[i]
            val s = simple.getOrNull(i) ?: continue
            if (u.surah != s.surah || u.verse != s.verse) continue
            out.add(Ayah(u.surah, u.verse, u.text, s.text))
        }
        loaded = out
        return out
    }

    private class Row(val surah: Int, val verse: Int, val text: String)

    /**
     * Skips blank lines, lines lacking two '|' separators or starting with '|', and lines whose
     * numbers fail to parse. For example, "2|255|abc|d" gives surah 2, verse 255 and text "abc|d".
     * The 6236 is only the initial capacity.
     */
    private fun read(c: Context, name: String): List<Row> {
        val out = ArrayList<Row>(6236)
        BufferedReader(InputStreamReader(c.assets.open(name), Charsets.UTF_8), 8192).use { r ->
            r.lineSequence().forEach { line ->
                if (line.isBlank()) return@forEach
                val a = line.indexOf('|'); if (a <= 0) return@forEach
                val b = line.indexOf('|', a + 1); if (b <= 0) return@forEach
                val s = line.substring(0, a).toIntOrNull() ?: return@forEach
                val v = line.substring(a + 1, b).toIntOrNull() ?: return@forEach
                out.add(Row(s, v, line.substring(b + 1)))
            }
        }
        return out
    }

    /**
     * Arabic normalisation: strip diacritics/tatweel/Quranic signs by range,
     * fold alef and alef-maqsura variants, turn taa-marbuta into haa, drop
     * hamza forms, collapse whitespace.
     */
    fun normalise(s: String): String {
        // NFD splits letters such as alef with hamza above into a base letter plus a combining
        // mark in 0x064B..0x065F, and that mark is then dropped below.
        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        val sb = StringBuilder(nfd.length)
        for (ch in nfd) {
            val c = ch.code
            val drop = c in 0x064B..0x065F || // diacritics
                    ch == 'ٰ' || ch == 'ـ' || // superscript alef, tatweel
                    c in 0x06D6..0x06ED || // small quranic signs
                    c in 0x0610..0x061A || // signs above
                    ch == '\uFEFF' // BOM / zero-width
            if (drop) continue
            when (ch) {
                'أ', 'إ', 'آ', 'ٱ' -> sb.append('ا') // alef variants
                'ى' -> sb.append('ي')                 // alef maqsura
                'ة' -> sb.append('ه')                 // taa marbuta
                'ئ', 'ؤ', 'ء' -> {}                   // hamza on carriers / bare: dropped
                else -> sb.append(ch)
            }
        }
        return sb.toString().replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Matching is by substring, not whole word, and every term must occur. Results keep Quran
     * order and stop at limit. A limit of 0 or less still returns the first match, because the
     * size check runs after the add.
     */
    fun search(c: Context, query: String, limit: Int = 200): List<Ayah> {
        val terms = normalise(query).split(' ').filter { it.isNotEmpty() }
        if (terms.isEmpty()) return emptyList()
        val quran = all(c)
        val plain = plainCache ?: quran.map { normalise(it.plain) }.also { plainCache = it }
        val out = ArrayList<Ayah>()
        for (i in quran.indices) {
            val hay = plain[i]
            if (terms.all { hay.contains(it) }) {
                out.add(quran[i])
                if (out.size >= limit) break
            }
        }
        return out
    }
}
