/*
 * Shows a right-to-left library screen that lists every entry of Books.all as a card, with buttons
 * to download, open or delete each book's file. onCreate builds a fixed header and footer around
 * the list container. render() refills that container from scratch whenever a file appears or
 * disappears. Downloads stream on a plain background thread into a temporary .part file, report
 * progress in a status line on the card, and rename the file into place when finished.
 * Books.downloaded decides whether a book is present, both when drawing cards and after a download
 * ends.
 */
package com.calnovio.sallialayh

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class BooksActivity : Activity() {

    /**
     * Holds only the book cards. render() clears and refills it, so the header and footer around
     * it survive each refresh.
     */
    private lateinit var list: LinearLayout
    /** Ids of the books whose download is running. */
    private val loading = HashSet<String>()
    private fun dpToPx(v: Int): Int = Ui.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.apply(this)
        // Forces right-to-left layout for the Arabic text whatever the device locale is. The
        // author line below sets its text direction back to left-to-right.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(18), dpToPx(16), dpToPx(24))
        }

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Ui.text(this@BooksActivity, "المكتبة", 30f, Ui.TITLE, bold = true),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(Ui.pill(this@BooksActivity, "رجوع", Ui.GOLD, Ui.ONGOLD, 38, 14f) { finish() },
                LinearLayout.LayoutParams(dpToPx(90), dpToPx(38)))
        })

        root.addView(Ui.text(this,
            "كتب كاملة تُقرأ جوه التطبيق بدون إنترنت بعد التحميل. المصدر: islamhouse.com",
            13f, Ui.BGTX).apply { setPadding(0, dpToPx(4), 0, dpToPx(12)) })

        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)

        root.addView(Ui.text(this, "By : Sample Author", 12f, Ui.TITLE, italic = true).apply {
            setPadding(0, dpToPx(16), 0, 0)
            textDirection = View.TEXT_DIRECTION_LTR
        })
        setContentView(ScrollView(this).apply { addView(root) })
        // Must run after list is assigned, since list is lateinit.
        render()
    }

    private fun render() {
        list.removeAllViews()
        // Rebuilding every card makes each card's buttons match the current file state.
        for (b in Books.all) list.addView(bookCard(b))
    }

    private fun bookCard(b: Books.Book): View {
        val card = Ui.card(this)
        card.addView(Ui.text(this, b.title, 21f, Ui.TX, bold = true))
        card.addView(Ui.text(this, b.author, 13f, Ui.SUB).apply { setPadding(0, dpToPx(2), 0, 0) })
        card.addView(Ui.text(this, b.note, 13f, Ui.TX).apply { setPadding(0, dpToPx(8), 0, 0) })
        card.addView(Ui.text(this, "الحجم ${b.sizeText} · ${b.pages} صفحة", 11f, Ui.SUB).apply {
            setPadding(0, dpToPx(6), 0, 0)
        })
        card.addView(Ui.text(this, "المصدر: islamhouse.com", 11f, Ui.SUB).apply {
            setPadding(0, dpToPx(2), 0, dpToPx(8))
        })

        val have = Books.downloaded(this, b.id)
        // Each button has weight 1, so weightSum 2 splits the row between the read and delete
        // buttons, and weightSum 1 gives the download button the full width.
        val actions = LinearLayout(this).apply { weightSum = if (have) 2f else 1f }
        if (have) {
            actions.addView(Ui.pill(this, "اقرأ", Ui.GOLD, Ui.ONGOLD, 46) { open(b) },
                LinearLayout.LayoutParams(0, dpToPx(46), 1f).apply { setMargins(dpToPx(4), 0, dpToPx(4), 0) })
            actions.addView(Ui.pill(this, "حذف", Ui.SOFT, Ui.TX, 46) {
                // Deleting the file and redrawing turns this card's buttons back into a single
                // download button.
                Books.file(this, b.id).delete(); render()
            }, LinearLayout.LayoutParams(0, dpToPx(46), 1f).apply { setMargins(dpToPx(4), 0, dpToPx(4), 0) })
        } else {
            actions.addView(Ui.pill(this, "تحميل (${b.sizeText})", Ui.GOLD, Ui.ONGOLD, 46) {
                download(b, card)
            }, LinearLayout.LayoutParams(0, dpToPx(46), 1f).apply { setMargins(dpToPx(4), 0, dpToPx(4), 0) })
        }
        card.addView(actions)
        return card
    }

    private fun download(b: Books.Book, card: LinearLayout) {
        // A tap while the same book is still downloading starts nothing.
        if (!loading.add(b.id)) return
        // clean any previous status line
        val statusKey = "status_" + b.id
        card.findViewWithTag<View>(statusKey)?.let { card.removeView(it) }
        val status = Ui.text(this, "بيتحمّل…", 12f, Ui.SUB, italic = true).apply {
            // The tag lets a retry find and remove this line before it adds a fresh one.
            setPadding(0, dpToPx(8), 0, 0); tag = statusKey
        }
        card.addView(status)

        // Network and file work run off the main thread, and every view change is posted back with
        // runOnUiThread.
        Thread {
            try {
                val dest = Books.file(this, b.id)
                // Writing to a sibling .part file keeps an unfinished download away from the path
                // that Books.downloaded checks.
                val tmp = File(dest.absolutePath + ".part")
                val conn = URL(b.url).openConnection() as HttpURLConnection
                conn.connectTimeout = 20000
                conn.readTimeout = 30000
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                conn.instanceFollowRedirects = true
                // Held as a Long so that sum * 100 below cannot overflow Int for large files.
                val total = conn.contentLength.toLong()
                conn.inputStream.use { input ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var read: Int
                        var sum = 0L
                        var lastPct = -1
                        while (input.read(buf).also { read = it } > 0) {
                            out.write(buf, 0, read)
                            sum += read
                            // -1 when the server sends no content length
                            val pct = if (total > 0) (sum * 100 / total).toInt() else -1
                            // A post happens only when the whole percent changes. For example,
                            // with total 20,000,000 and sum 6,400,000 the value is 32%; one more
                            // 65,536-byte chunk gives 6,465,536, still 32%, so nothing is posted.
                            if (pct != lastPct) {
                                lastPct = pct
                                runOnUiThread {
                                    status.text = if (pct >= 0) "بيتحمّل… $pct%" else "بيتحمّل…"
                                }
                            }
                        }
                    }
                }
                // The result of renameTo is ignored. The Books.downloaded check below decides
                // which message appears.
                tmp.renameTo(dest)
                runOnUiThread {
                    loading.remove(b.id)
                    if (Books.downloaded(this, b.id)) render()
                    else retryLine(status, b, card,
                        "التحميل خلص بس الملف مش سليم. دوس هنا وجرّب تاني.")
                }
                // Leaving the thread here skips the failure message that follows the catch.
                return@Thread
            } catch (e: Exception) {
                // fall through to failure below
            }
            // Reached only when an exception was thrown while connecting, reading or writing.
            runOnUiThread {
                loading.remove(b.id)
                retryLine(status, b, card,
                    "التحميل فشل. اتأكد من الإنترنت ودوس هنا تجرّب تاني.")
            }
        }.start()
    }

    /**
     * Turns the existing status line into a tappable retry prompt instead of adding a new view.
     */
    private fun retryLine(status: TextView, b: Books.Book, card: LinearLayout, msg: String) {
        status.text = msg
        status.setTextColor(Ui.GOLD)
        status.isClickable = true
        status.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8))
        // tapping the status line re-triggers the download
        status.setOnClickListener {
            // Greying the line and disabling clicks stops repeated taps. download() then removes
            // this line by its tag and adds a new one.
            status.setTextColor(Ui.SUB)
            status.isClickable = false
            download(b, card)
        }
    }

    private fun open(b: Books.Book) {
        // Passes the file's absolute path and the book title as extras.
        startActivity(Intent(this, PdfActivity::class.java)
            .putExtra("path", Books.file(this, b.id).absolutePath)
            .putExtra("title", b.title))
    }
}
