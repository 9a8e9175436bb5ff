/*
 * Shows a bundled Quran PDF one page at a time. Each page is rendered to a bitmap on a single
 * background thread and shown in a zoomable view. Buttons, flings, surah jumps, the page dialog
 * and the index all funnel through go, which saves the page, starts a dwell timer for progress
 * tracking and asks render for a bitmap. The gen counter ties each render to the latest request so
 * stale bitmaps are dropped, and lock keeps page rendering from overlapping with onDestroy closing
 * the renderer. open must succeed in onCreate before navigation works; otherwise renderer stays
 * null and every entry point returns early.
 */
package com.calnovio.sallialayh

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.InputType
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import kotlin.math.abs

class QuranActivity : Activity() {
    companion object {
        const val EXTRA_PAGE = "page"

        /**
         * Takes a 1-based page number; onCreate ignores values outside 1..pages and falls back to
         * the saved page.
         */
        fun open(c: Context, page: Int) {
            c.startActivity(
                Intent(c, QuranActivity::class.java).putExtra(EXTRA_PAGE, page)
            )
        }
    }

    private lateinit var title: TextView
    private lateinit var star: Button
    private lateinit var info: TextView
    private lateinit var nightBtn: Button
    private lateinit var zoomBtn: Button
    private lateinit var awakeBtn: Button
    lateinit var img: PageZoomView
    private lateinit var body: FrameLayout
    private var pfd: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null
    /**
     * A single thread renders pages one at a time in request order, and PdfRenderer allows only
     * one open page at a time.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Held while a page is open and rendering, and while onDestroy closes the renderer, so a close
     * never lands in the middle of a render.
     */
    private val lock = Any()
    private val handler = Handler(Looper.getMainLooper())
    private val dwell = 3000L   // مدة الوقوف على الصفحة قبل احتسابها في الختمة/الورد
    @Volatile private var gen = 0   // يلغي الرندرات القديمة عند التنقل السريع
    private val detector by lazy {
        GestureDetector(
            this,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    vx: Float,
                    vy: Float
                ): Boolean {
                    // السحب بين الصفحات يبطل وهي مكبّرة
                    if (img.zoom <= 1.02f && abs(vx) > 900 && abs(vx) > abs(vy) * 1.5f) {
                        // المصحف RTL: سحب لليمين = التالية
                        if (vx > 0) go(cur + 1) else go(cur - 1)
                        // Consumes the fling; returning false leaves the gesture to normal
                        // handling.
                        return true
                    }
                    return false
                }
            }
        )
    }
    private var pages = 0
    /**
     * Zero-based index of the shown page; prefs, Khatma, Wird, bookmarks and surah lookups all use
     * cur+1.
     */
    var cur = 0

    /**
     * Kept so the index's pick callback and onDestroy can dismiss it.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.apply(this)
        // Forces right-to-left layout, so each row places its first child on the right: "previous"
        // sits on the right and "next" on the left, matching the fling direction.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(14), dp(12), dp(8))
        }

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            title = Ui.text(
                this@QuranActivity,
                "المصحف الشريف",
                24f,
                Ui.TITLE,
                bold = true
            ).apply {
                layoutParams =
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                maxLines = 2
            }
            addView(title)
            star = smallBtn("☆") { toggleStar() }.apply {
                layoutParams =
                    LinearLayout.LayoutParams(dp(42), dp(38)).apply {
                        setMargins(dp(3), 0, dp(3), 0)
                    }
                setPadding(0, 0, 0, 0)
            }
            addView(star)
            addView(smallBtn("الفهرس") { showIndex() })
            addView(smallBtn("✕") { finish() }.apply {
                layoutParams =
                    LinearLayout.LayoutParams(dp(42), dp(38)).apply {
                        setMargins(dp(3), 0, dp(3), 0)
                    }
                setPadding(0, 0, 0, 0)
            })
        })

        img = PageZoomView(this).apply {
            setBackgroundColor(Color.WHITE)
            onZoomEnd = { sharpen() }   // أعِد الرندر بعد التكبير
        }

        body = FrameLayout(this).apply {
            addView(img, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            layoutParams =
                LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(8) }
        }
        root.addView(body)

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(8), 0, 0)
            addView(smallBtn("السابقة") { go(cur - 1) })
            info = Ui.text(
                this@QuranActivity,
                "",
                14f,
                Ui.MUTED,
                underline = true
            ).apply {
                layoutParams =
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                // Tapping the page counter opens the same page-number dialog as the button below.
                setOnClickListener { askPage() }
            }
            addView(info)
            addView(smallBtn("التالية") { go(cur + 1) })
        })

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(6), 0, 0)
            addView(smallBtn("السورة السابقة", true) { prevSurah() })
            addView(smallBtn("اذهب لصفحة", true) { askPage() })
            addView(smallBtn("السورة التالية", true) { nextSurah() })
        })

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(6), 0, 0)
            nightBtn = smallBtn("", true) {
                // Each toggle only saves the flipped preference; applyLook then repaints
                // everything from prefs.
                Prefs.setQNight(this@QuranActivity, !Prefs.qNight(this@QuranActivity))
                applyLook()
            }
            zoomBtn = smallBtn("", true) {
                // Cycles the level 100 → 125 → 150 → 100; any other stored value also falls back
                // to 100.
                val lv = Prefs.qZoom(this@QuranActivity)
                Prefs.setQZoom(
                    this@QuranActivity,
                    when (lv) {
                        100 -> 125
                        125 -> 150
                        else -> 100
                    }
                )
                applyLook()
            }
            awakeBtn = smallBtn("", true) {
                Prefs.setQAwake(this@QuranActivity, !Prefs.qAwake(this@QuranActivity))
                applyLook()
            }
            addView(nightBtn)
            addView(zoomBtn)
            addView(awakeBtn)
        })

        setContentView(root)

        applyLook()

        try {
            open()
            // فتح الصفحة المطلوبة لو اتبعتت، وإلا آخر صفحة محفوظة
            val want = intent?.getIntExtra(EXTRA_PAGE, -1) ?: -1
            // An extra of 10 opens index 9. A missing extra (-1) or one above pages uses the saved
            // index clamped to 0..pages-1, and pages is at least 1 here because open throws on an
            // empty document.
            val start = if (want in 1..pages) want - 1
                else Prefs.quranPage(this).coerceIn(0, pages - 1)
            go(start)
        } catch (t: Throwable) {
            showError()
        }
    }

    /**
     * Builds a gold pill button. With fill true it takes an equal weighted share of the row's
     * width; otherwise it wraps its text.
     */
    private fun smallBtn(text: String, fill: Boolean = false, f: () -> Unit) =
        Button(this).apply {
            this.text = text
            isAllCaps = false
            textSize = 14f
            stateListAnimator = null
            minHeight = 0
            minimumHeight = 0
            maxLines = 1
            setTextColor(Ui.ONGOLD)
            background = Ui.sticker(this@QuranActivity, Ui.GOLD, 12, 2, 2)
            setPadding(dp(10), 0, dp(10), 0)
            layoutParams =
                if (fill)
                    LinearLayout.LayoutParams(0, dp(40), 1f).apply {
                        setMargins(dp(3), 0, dp(3), 0)
                    }
                else
                    LinearLayout.LayoutParams(
                        WRAP_CONTENT,
                        dp(38)
                    ).apply { setMargins(dp(4), 0, dp(4), 0) }
            setOnClickListener { f() }
        }

    @Throws(IOException::class)
    private fun pdfFile(dir: File): File {
        dir.mkdirs()
        val out = File(dir, "quran.pdf")
        val expected = assets.openFd("quran.pdf").use { it.length }
        if (!out.exists() || out.length() != expected) {
            val tmp = File(dir, "quran.tmp")
            assets.open("quran.pdf").use { ins ->
                tmp.outputStream().use { outs -> ins.copyTo(outs) }
            }
            tmp.renameTo(out)
        }
        return out
    }

    @Throws(IOException::class)
    private fun open() {
        pfd = ParcelFileDescriptor.open(
            pdfFile(filesDir), ParcelFileDescriptor.MODE_READ_ONLY
        )
        renderer = PdfRenderer(pfd!!)
        pages = renderer!!.pageCount
        // Rejects an empty document so later code never sees pages == 0, which would make
        // coerceIn(0, pages - 1) in onCreate fail.
        if (pages <= 0) throw IllegalStateException("empty")
    }

    fun go(p: Int) {
        // Out-of-range requests, such as next on the last page or previous on the first, are
        // ignored silently.
        if (renderer == null || p !in 0 until pages) return
        cur = p
        Prefs.setQuranPage(this, p)
        info.text = "صفحة ${Ui.ar(p + 1)} من ${Ui.ar(pages)}"
        updateStar()

        // الوقوف على الصفحة مدة dwell يحتسبها في الختمة والورد
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            // Skips the marking if the activity is gone or another page is showing when the delay
            // ends.
            if (isDestroyed || cur != p) return@postDelayed
            val khatmaDone = Khatma.mark(this, p + 1)
            // Wird.mark is evaluated first and always, so the page is recorded even when Wird.on
            // is false; only the completion toast depends on it.
            val wirdDone = Wird.mark(this, p + 1) && Wird.on(this)
            val hab = Habit.sync(this)
            // At most one toast is shown, in this priority: new habits, then khatma completion,
            // then wird completion.
            when {
                hab.isNotEmpty() -> Toast.makeText(
                    this, "إنجاز جديد: " + hab.joinToString("، ") { it.title } + " ✨",
                    Toast.LENGTH_LONG
                ).show()
                khatmaDone -> Toast.makeText(
                    this, "ما شاء الله، أتممت الختمة 🌙 تقبّل الله منك",
                    Toast.LENGTH_LONG
                ).show()
                wirdDone -> Toast.makeText(
                    this, "ما شاء الله، خلّصت ورد النهاردة ✅", Toast.LENGTH_LONG
                ).show()
            }
        }, dwell)

        title.text = "سورة ${SurahData.label(p + 1)}"
        render(p, baseWidth(), true)
    }

    /**
     * The base render width is 1.3 times the screen width, kept between 600 and 1600 px. A 1080 px
     * screen gives 1404; a 1440 px screen gives 1872, clamped to 1600.
     */
    private fun baseWidth() = (resources.displayMetrics.widthPixels * 1.3f).toInt().coerceIn(600, 1600)

    // أعِد رسم الصفحة بعرض يناسب معيار التكبير الحالي (وضوح)
    private fun sharpen() {
        if (renderer == null) return
        val targetW = (resources.displayMetrics.widthPixels * img.zoom).toInt()
            .coerceIn(baseWidth(), 2600)
        // Re-renders only when the wanted width differs from the current bitmap by more than 15%.
        // On a 1080 px screen, zoom 2 gives 2160 against a 1404 bitmap, and 756*100 exceeds
        // 1404*15=21060, so it renders. Zoom 1.2 gives 1296, raised to 1404, a difference of 0, so
        // it skips.
        if (abs(targetW - bmpW) * 100 > bmpW * 15) render(cur, targetW, false)
    }

    /**
     * Width of the bitmap on screen, updated only when a render result is accepted.
     */
    private var bmpW = 0

    private fun render(p: Int, w: Int, newPage: Boolean) {
        val g = ++gen   // يلغي الرندرات السابقة عند التنقل السريع
        io.execute {
            val bmp = try {
                synchronized(lock) {
                    // Once onDestroy has nulled the renderer, the task returns without posting
                    // anything.
                    val r = renderer ?: return@execute
                    val page = r.openPage(p)
                    try {
                        // Bitmap height follows the page's aspect ratio. With w=1404 and a 400×600
                        // page, scale is 3.51 and the bitmap is 1404×2106.
                        val scale = w.toFloat() / page.width
                        Bitmap
                            .createBitmap(
                                w,
                                (page.height * scale).toInt().coerceAtLeast(1),
                                Bitmap.Config.ARGB_8888
                            )
                            .also {
                                // Filled white first so areas the page leaves unpainted show as
                                // white rather than transparent.
                                it.eraseColor(Color.WHITE)
                                page.render(
                                    it,
                                    null,
                                    null,
                                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                                )
                            }
                    } finally {
                        // Closes the page even when rendering throws, since the renderer will not
                        // open another page while one is still open.
                        page.close()
                    }
                }
            } catch (t: Throwable) {
                // Any rendering failure becomes null and is handled on the UI thread.
                null
            }
            runOnUiThread {
                // Drops results that a newer render or navigation has superseded (gen moved on) or
                // that arrive after destroy.
                if (isDestroyed || g != gen) return@runOnUiThread
                if (bmp == null) {
                    // Only a failed new page swaps in the error panel; a failed sharpen keeps the
                    // current bitmap.
                    if (newPage) showError()
                    return@runOnUiThread
                }
                bmpW = bmp.width
                // After the error panel, the page view goes back into the body.
                if (img.parent == null) {
                    body.removeAllViews(); body.addView(img, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                }
                img.setImageBitmap(bmp)
                // A new page starts at the saved zoom level. A sharpened bitmap calls apply
                // instead of reset, so this code leaves the zoom level alone.
                if (newPage) img.reset(Prefs.qZoom(this) / 100f) else img.apply()
            }
        }
    }

    /**
     * Rebuilds the page look, button labels and keep-screen-on flag entirely from stored prefs, so
     * each toggle only needs to save and call this. It also resets the view's zoom to the saved
     * level.
     */
    private fun applyLook() {
        val night = Prefs.qNight(this)
        val zoom = Prefs.qZoom(this)
        val awake = Prefs.qAwake(this)
        img.colorFilter =
            if (night)
                // The night filter inverts each colour channel at 0.82 strength plus an offset and
                // leaves alpha untouched. In red, white paper (255) becomes 214 - 0.82*255 ≈ 5,
                // and black ink becomes 214.
                ColorMatrixColorFilter(
                    ColorMatrix(
                        floatArrayOf(
                            -0.82f,
                            0f,
                            0f,
                            0f,
                            214f,
                            0f,
                            -0.82f,
                            0f,
                            0f,
                            208f,
                            0f,
                            0f,
                            -0.82f,
                            0f,
                            196f,
                            0f,
                            0f,
                            0f,
                            1f,
                            0f
                        )
                    )
                )
            else
                null
        img.setBackgroundColor(if (night) Color.BLACK else Color.WHITE)
        img.reset(zoom / 100f)
        nightBtn.text = if (night) "☀ نهاري" else "🌙 ليلي"
        zoomBtn.text = "تكبير ${Ui.ar(zoom)}٪"
        awakeBtn.text = if (awake) "الشاشة: مفتوحة" else "الشاشة: عادية"
        // The keep-screen-on flag affects only this activity's window, so leaving the reader drops
        // it.
        if (awake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun updateStar() {
        // Bookmarks are stored by 1-based page number.
        star.text =
            if (Prefs.bookmarks(this).contains(cur + 1)) "★" else "☆"
    }

    private fun toggleStar() {
        if (renderer == null) return
        // toggleBookmark's result is the new state, and it picks which toast appears.
        val on = Prefs.toggleBookmark(this, cur + 1)
        updateStar()
        Toast.makeText(
            this,
            if (on) "تم حفظ العلامة" else "تم حذف العلامة",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun nextSurah() {
        // Takes the first surah start after the current 1-based page, with startPages assumed
        // ascending. Past the last start there is none, and nothing happens.
        val next = SurahData
            .startPages
            .firstOrNull { it > cur + 1 }
        if (next != null) go(next - 1)
    }

    private fun prevSurah() {
        // Takes the last start before the current page. From the middle of a surah that is its own
        // start; from its first page it is the previous surah's start.
        val prev = SurahData
            .startPages
            .lastOrNull { it < cur + 1 }
        if (prev != null) go(prev - 1)
    }

    private fun showIndex() {
        if (renderer == null) return
        lateinit var view: SurahListView
        view =
            SurahListView(this) { i ->
                dialog?.dismiss()
                // The chosen surah's 1-based start page becomes the zero-based index that go
                // expects.
                go(SurahData.startPage(i) - 1)
            }.apply { layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, dp(420)) }
        val framed =
            FrameLayout(this).apply {
                setPadding(dp(12), dp(12), dp(12), dp(4))
                addView(view, FrameLayout.LayoutParams(MATCH_PARENT, dp(420)))
            }
        dialog =
            AlertDialog
                .Builder(this)
                .setTitle("فهرس السور")
                .setView(framed)
                .setNegativeButton("إغلاق", null)
                .show()
    }

    private fun showError() {
        // Removes the page view and fills the body with a message and a retry button.
        body.removeAllViews()
        val box =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(20), dp(20), dp(20), dp(20))
                addView(
                    Ui.text(
                        this@QuranActivity,
                        "تعذّر فتح المصحف دلوقتي. جرّب تاني، ولو فضل كده اقفل التطبيق وافتحه.",
                        17f,
                        Ui.MUTED,
                        underline = true
                    )
                )
                addView(
                    Button(this@QuranActivity).apply {
                        text = "جرّب تاني"
                        isAllCaps = false
                        textSize = 16f
                        stateListAnimator = null
                        minWidth = 0
                        minimumWidth = 0
                        isSingleLine = true
                        setPadding(dp(26), 0, dp(26), 0)
                        setTextColor(Ui.ONGOLD)
                        background = Ui.sticker(this@QuranActivity, Ui.GOLD, 14, 2, 2)
                        layoutParams =
                            LinearLayout.LayoutParams(
                                WRAP_CONTENT,
                                dp(46)
                            ).apply { topMargin = dp(16) }
                        // Retry recreates the activity, which reruns the copy and open in
                        // onCreate.
                        setOnClickListener { recreate() }
                    }
                )
            }
        body.addView(box, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun openExternal() {
        try {
            val file = pdfFile(File(cacheDir, "shared"))
            val uri = ShareProvider.uriFor(file.name)
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/pdf")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "فتح المصحف"
                )
            )
        } catch (t: Throwable) {
            Toast.makeText(this, "مفيش برنامج PDF على الجهاز", Toast.LENGTH_LONG).show()
        }
    }

    private fun askPage() {
        if (renderer == null) return
        val input =
            EditText(this).apply {
                // Digits only, but the text is still parsed and range-checked: empty input or a
                // number too large for Int makes toIntOrNull return null.
                inputType = InputType.TYPE_CLASS_NUMBER
                hint = "رقم الصفحة (١ إلى ${Ui.ar(pages)})"
                layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        AlertDialog
            .Builder(this)
            .setTitle("اذهب لصفحة")
            .setView(input)
            .setPositiveButton("تمام") { _, _ ->
                val n = input.text
                    .toString()
                    .toIntOrNull()
                if (n == null || n !in 1..pages) {
                    Toast
                        .makeText(this, "اكتب رقم من ١ إلى ${Ui.ar(pages)}", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    // Converts the 1-based entry to the zero-based index.
                    go(n - 1)
                }
            }.setNegativeButton("إلغاء", null)
            .show()
    }

    override fun onDestroy() {
        // Bumping gen makes any render already queued or running discard its result on the UI
        // thread.
        gen++
        handler.removeCallbacksAndMessages(null)
        dialog?.dismiss()
        // shutdown still lets queued renders run, but they find renderer null under the lock and
        // return.
        io.shutdown()
        synchronized(lock) {
            try {
                // Closes the renderer before its descriptor and ignores close errors so teardown
                // always finishes.
                renderer?.close()
            } catch (_: Throwable) {
            }
            try {
                pfd?.close()
            } catch (_: Throwable) {
            }
            renderer = null
        }
        super.onDestroy()
    }

    // يمرّر اللمسات لكاشف السحب قبل التوزيع العادي
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch reaches the fling detector before the views. Its result is ignored, so
        // buttons and the zoom view still receive the event.
        detector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    private fun dp(v: Int) = Ui.dp(this, v)
}
