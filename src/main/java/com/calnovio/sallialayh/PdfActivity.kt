/*
 * Shows a downloaded book: the PDF at the "path" extra, one page at a time, with the "title"
 * extra on top and next and previous buttons. A file that can't be opened closes the screen with
 * a message.
 */
package com.calnovio.sallialayh

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File

class PdfActivity : Activity() {
    /**
     * Null when the file could not be opened, and set to null again after it is closed in
     * onDestroy.
     */
    private var renderer: PdfRenderer? = null
    /**
     * Zero-based; the label shows it plus one.
     */
    internal var page = 0
    private lateinit var image: PageZoomView
    private lateinit var label: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.apply(this); window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        renderer = try {
            // A missing "path" extra gives an empty file name, which fails to open like any bad
            // file and leads to the message and finish below.
            PdfRenderer(ParcelFileDescriptor.open(File(intent.getStringExtra("path") ?: ""), ParcelFileDescriptor.MODE_READ_ONLY))
        } catch (_: Exception) { null }
        if (renderer == null) { Toast.makeText(this, "مش قادرين نفتح الكتاب", Toast.LENGTH_LONG).show(); finish(); return }
        image = PageZoomView(this)
        label = Ui.text(this, "", 13f, Ui.SUB, center = true)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Ui.text(this@PdfActivity, intent.getStringExtra("title") ?: "", 18f, Ui.TITLE, bold = true, center = true))
            addView(image, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(label)
            addView(LinearLayout(this@PdfActivity).apply {
                // go ignores pages out of range, so "previous" on the first page and "next" on the
                // last do nothing.
                addView(Ui.pill(this@PdfActivity, "السابقة", Ui.PAPER, Ui.TX) { go(page - 1) }.apply { layoutParams = LinearLayout.LayoutParams(0, Ui.dp(this@PdfActivity, 46), 1f) })
                addView(Ui.pill(this@PdfActivity, "التالية", Ui.GOLD, Ui.ONGOLD) { go(page + 1) }.apply { layoutParams = LinearLayout.LayoutParams(0, Ui.dp(this@PdfActivity, 46), 1f) })
            })
        })
        go(0)
    }

    internal fun go(p: Int) {
        val r = renderer ?: return
        if (p !in 0 until r.pageCount) return
        page = p
        // use closes the page after drawing, as PdfRenderer allows only one page open at a time
        // and openPage would fail on the next call otherwise.
        r.openPage(p).use { pg ->
            val w = resources.displayMetrics.widthPixels
            // The bitmap is screen-wide with height scaled to the page's shape, computed in Long,
            // e.g. a 612×792 page on a 1080px screen gives 1080×792/612 = 1397px; a zero result is
            // raised to 1.
            val bmp = Bitmap.createBitmap(w, (w.toLong() * pg.height / pg.width).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            // Rendering draws only the page content onto the bitmap, so it is painted white first
            // to give a paper background.
            bmp.eraseColor(Color.WHITE)
            pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            image.setImageBitmap(bmp)
        }
        label.text = "${Ui.arRaw(p + 1)} / ${Ui.arRaw(r.pageCount)}"
    }

    override fun onDestroy() {
        super.onDestroy()
        renderer?.close(); renderer = null
    }
}
