/*
 * Renders decorative bitmaps sized in dp: rounded panels with a coloured stroke, an optional
 * arched top and an optional inner frame, a panel with a ringed disc at its centre, a prayer-times
 * panel with a row of cells, and a NavIcon drawn into a square bitmap. Each public method
 * allocates a fresh ARGB_8888 bitmap, converts sizes with the display density, fills and then
 * strokes a path built by shape, and returns the bitmap. Nothing is cached or shared between
 * calls. Borders stay inside the bitmap because the canvas is shifted by half the stroke width and
 * the path is shrunk by a full stroke width.
 */
package com.calnovio.sallialayh

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/** رسم لوحات مدوّرة بحافة ملوّنة، مع إطار داخلي رفيع اختياري. */
object WSkin {

    /**
     * Multiplies by display density and keeps the fraction, so 10dp at density 2.75 draws as
     * 27.5px.
     */
    private fun px(c: Context, dp: Float) = dp * c.resources.displayMetrics.density

    /** مسار: لوحة مدوّرة بالزوايا، مع قبّة علوية دائرية اختيارية للإطار. */
    private fun shape(w: Float, h: Float, radius: Float, archTop: Float): Path {
        val p = Path()
        // addRoundRect takes x/y radius pairs clockwise from the top-left corner. The first four
        // values set both top corners and the last four both bottom corners, so archTop rounds
        // only the top while the bottom keeps radius.
        val r = if (archTop > 0f) floatArrayOf(archTop, archTop, archTop, archTop, radius, radius, radius, radius)
                else floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        p.addRoundRect(RectF(0f, 0f, w, h), r, Path.Direction.CW)
        return p
    }

    /**
     * Pixel sizes are truncated and then clamped to at least 2, because createBitmap rejects a
     * zero width or height.
     */
    private fun blank(c: Context, wDp: Int, hDp: Int): Bitmap =
        Bitmap.createBitmap(px(c, wDp.toFloat()).toInt().coerceAtLeast(2), px(c, hDp.toFloat()).toInt().coerceAtLeast(2), Bitmap.Config.ARGB_8888)

    /** لوحة زخرفية بحافة ملوّنة. archTopDp>0 يعطي إطاراً بقبّة دائرية (إطار صورة). */
    fun card(c: Context, wDp: Int, hDp: Int, fill: Int, border: Int, radiusDp: Float,
             archTopDp: Float = 0f, strokeDp: Float = 2.5f, innerFrameDp: Float = 0f): Bitmap {
        val b = blank(c, wDp, hDp); val cv = Canvas(b)
        val w = b.width.toFloat(); val h = b.height.toFloat()
        val sw = px(c, strokeDp)
        val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill; style = Paint.Style.FILL }
        val strokeP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = sw }
        cv.save(); cv.translate(sw / 2, sw / 2)  // دخول الحافة داخل اللوحة كي لا تُقصّ
        // The path shrinks by a whole stroke width so the half-width overhang on the far edges
        // also fits. For example, a 100px bitmap with a 5px stroke draws a 95px path starting at
        // 2.5, and its outer edge reaches exactly 100.
        val W = w - sw; val H = h - sw; val r = px(c, radiusDp); val arch = px(c, archTopDp)
        cv.drawPath(shape(W, H, r, arch), fillP)
        cv.drawPath(shape(W, H, r, arch), strokeP)
        if (innerFrameDp > 0f) {  // إطار داخلي رفيع
            val inset = px(c, innerFrameDp)
            val ip = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = px(c, 1.4f) }
            val iw = W - 2f * inset; val ih = H - 2f * inset
            // The inner frame never gets the arch, even when the outer panel has one.
            val ipath = shape(iw, ih, px(c, radiusDp * 0.75f), 0f)   // زوايا الإطار الداخلي أصغر
            // This translate stacks on the earlier half-stroke shift, so the inset is measured
            // from the path origin. The restore below undoes both shifts.
            cv.translate(inset, inset); cv.drawPath(ipath, ip)
        }
        cv.restore(); return b
    }

    /** يرسم NavIcon على Bitmap مربّع بالحجم واللون المطلوبين. */
    fun icon(c: Context, kind: Int, color: Int, sizeDp: Int = 14): Bitmap {
        // Side length in pixels, clamped to at least 8.
        val px = (sizeDp * c.resources.displayMetrics.density).toInt().coerceAtLeast(8)
        val b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val cv = Canvas(b)
        NavIcon(c, kind, color).apply {
            // The view is measured EXACTLY and laid out to the full square before draw, so it
            // paints into the whole bitmap without being attached to a window.
            measure(View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY))
            layout(0, 0, px, px); draw(cv)
        }
        return b
    }

    /** قرص-صورة: لوحة بإطار ملوّن وفي المنتصف قرص ملوّن بحلقة. */
    fun disc(c: Context, wDp: Int, hDp: Int, panel: Int, border: Int, discColor: Int): Bitmap {
        val b = blank(c, wDp, hDp); val cv = Canvas(b)
        val w = b.width.toFloat(); val h = b.height.toFloat()
        val sw = px(c, 2.5f)
        val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = panel; style = Paint.Style.FILL }
        val strokeP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = sw }
        cv.save(); cv.translate(sw / 2, sw / 2)
        // Corner radius is fixed at 26dp here, with no parameter to change it.
        val r = px(c, 26f)
        cv.drawPath(shape(w - sw, h - sw, r, 0f), fillP)
        cv.drawPath(shape(w - sw, h - sw, r, 0f), strokeP)
        // Restored before the disc is drawn so the disc is centred on the full bitmap, not on the
        // stroke-shifted origin.
        cv.restore()
        // القرص في مركز الصورة
        val cx = w / 2f; val cy = h / 2f
        // 34% of the shorter side; a 200x120 bitmap gives a 40.8px radius. The 3dp ring is stroked
        // on the same circle.
        val rad = minOf(w, h) * 0.34f
        val discP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = discColor; style = Paint.Style.FILL }
        cv.drawCircle(cx, cy, rad, discP)
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = px(c, 3f) }
        cv.drawCircle(cx, cy, rad, ring)
        return b
    }

    /** لوحة أوقات الصلاة بإطار ملوّن وصف خلايا؛ الخلية التالية مملوءة بلون مختلف. */
    fun prayerPanel(c: Context, wDp: Int, hDp: Int, fill: Int, border: Int,
                    cellOff: Int, cellOn: Int, nextIndex: Int,
                    padDp: Float = 12f, bottomDp: Float = 10f, cellHDp: Float = 40f,
                    gapDp: Float = 4f, radiusDp: Float = 22f, cells: Int = 5): Bitmap {
        val b = blank(c, wDp, hDp); val cv = Canvas(b)
        val w = b.width.toFloat(); val h = b.height.toFloat()
        val sw = px(c, 2.5f)
        val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill; style = Paint.Style.FILL }
        val strokeP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = border; style = Paint.Style.STROKE; strokeWidth = sw }
        cv.save(); cv.translate(sw / 2, sw / 2)
        val r = px(c, radiusDp)
        cv.drawPath(shape(w - sw, h - sw, r, 0f), fillP)
        cv.drawPath(shape(w - sw, h - sw, r, 0f), strokeP)
        cv.restore()
        // Cells are positioned in unshifted bitmap coordinates, since the panel translation was
        // already restored.
        val pad = px(c, padDp); val gap = px(c, gapDp); val ch = px(c, cellHDp); val bot = px(c, bottomDp)
        // For w=300, pad=30, gap=10 and 5 cells, cellW is (300 - 60 - 40) / 5 = 40.
        val cellW = (w - 2 * pad - gap * (cells - 1)) / cells
        // The row sits bottomDp above the bottom edge, whatever the panel height.
        val top = h - bot - ch
        for (i in 0 until cells) {
            // With the numbers above, cell 0 spans 230 to 270 and cell 1 spans 180 to 220, so the
            // index grows leftward.
            val right = w - pad - i * (cellW + gap)   // RTL: الخلية الأولى يمين
            val left = right - cellW
            val cp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // A nextIndex outside 0 until cells highlights no cell.
                color = if (i == nextIndex) cellOn else cellOff; style = Paint.Style.FILL
            }
            // Cell corners are fixed at 12dp, independent of cellHDp.
            cv.drawRoundRect(RectF(left, top, right, top + ch), px(c, 12f), px(c, 12f), cp)
        }
        return b
    }
}
