/*
 * Describes the downloadable books and where each PDF is kept on the device. all prefers the list
 * from Remote and falls back to the bundled entries each time it is read. file maps a book id to
 * its local path, and downloaded uses that path to decide whether the book is present.
 */
package com.calnovio.sallialayh

import android.content.Context
import java.io.File

// Downloadable books: the bundled list and where their PDFs are stored.
object Books {
    /**
     * sizeText is only display text; downloaded checks the real file length instead.
     */
    class Book(
        val id: String, val title: String, val author: String,
        val url: String, val sizeText: String, val pages: Int, val note: String
    )

    // Fallback list, used when [Remote] has none.
    private val bundled = listOf(
        Book("raheeq", "الرحيق المختوم", "صفي الرحمن المباركفوري",
            "https://d1.islamhouse.com/data/ar/ih_books/single_010/ar-alraheq-almakhtum.pdf",
            "2.6 ميجا", 428, "سيرة النبي ﷺ، وهو الكتاب الوحيد بينهم بنص حقيقي قابل للبحث."),
        Book("hisn", "حصن المسلم", "سعيد بن علي بن وهف القحطاني",
            "https://d1.islamhouse.com/data/ar/ih_books/single_01/ar_Hisn_Almuslim.pdf",
            "2.3 ميجا", 159, "أذكار اليوم والليلة كاملة."),
        Book("adhkar", "الأذكار النووية", "يحيى بن شرف النووي",
            "https://d1.islamhouse.com/data/ar/ih_books/single_01/ar_AnNawawia_Supplications.pdf",
            "15.5 ميجا", 735, "رياض الصالحين وحلية الأبرار، للإمام النووي."),
        Book("wabil", "الوابل الصيب من الكلم الطيب", "ابن قيم الجوزية",
            "https://d1.islamhouse.com/data/ar/ih_books/single2/ar-wabil-alsiyb-min-alkalm-altayib.pdf",
            "13.3 ميجا", 603, "في فضل الذكر وأثره على القلب."),
        Book("jameh", "جامع العلوم والحكم", "ابن رجب الحنبلي",
            "https://d1.islamhouse.com/data/ar/ih_books/single_01/ar_Jame_AlOlom_Wa_Alhekum.pdf",
            "17.4 ميجا", 956, "شرح الأربعين النووية بزيادة عليها.")
    )

    /** The list to show: the remote one if available, otherwise the bundled one. */
    val all: List<Book>
        get() = Remote.books() ?: bundled

    /**
     * The path is filesDir/books/<id>.pdf. The folder is created on every call, so callers can
     * write to the returned file directly.
     */
    fun file(c: Context, id: String): File =
        File(File(c.filesDir, "books").apply { mkdirs() }, "$id.pdf")

    fun downloaded(c: Context, id: String): Boolean {
        val f = file(c, id)
        // A missing file, or one of 50,000 bytes or less, counts as not downloaded.
        return f.exists() && f.length() > 50_000L
    }
}
