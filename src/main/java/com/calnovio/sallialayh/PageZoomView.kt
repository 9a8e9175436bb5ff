/*
 * Shows one page image through an image matrix whose base scale makes the image's width match the
 * view's width, multiplied by a user zoom. Pinches scale around the focus point, drags move the
 * offset, and a double tap toggles the zoom. Every change goes through apply, which centers or
 * clamps the offset before setting the matrix. onZoomEnd reports the final zoom after a pinch or a
 * double tap.
 */
package com.calnovio.sallialayh

import android.content.Context
import android.graphics.Matrix
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * عارض صفحة قابل للتكبير: قرص للتكبير حول نقطة التركيز، سحب للتحريك،
 * ونقرة مزدوجة للتبديل بين 1x و2.5x، مع تقييد الإزاحة داخل حدود العرض.
 */
class PageZoomView(ctx: Context) : ImageView(ctx) {
    var minZoom = 1.0f
    var maxZoom = 4.0f
    /**
     * A multiplier on fit(), kept within minZoom and maxZoom, so 1 means the image's width equals
     * the view's width.
     */
    var zoom = 1.0f; private set
    var onZoomEnd: ((Float) -> Unit)? = null
    private val matrix = Matrix()
    private var tx = 0f; private var ty = 0f
    private var scaling = false

    init { scaleType = ScaleType.MATRIX }

    // المقياس الذي يجعل عرض الصورة مساويًا لعرض العرض
    private fun fit(): Float {
        val d = drawable ?: return 1f
        if (d.intrinsicWidth <= 0) return 1f
        // For example, a 540-pixel-wide image in a 1080-pixel view gives 2.
        return (width.toFloat()) / d.intrinsicWidth
    }

    fun zoomAround(z: Float, fx: Float, fy: Float) {
        val nz = z.coerceIn(minZoom, maxZoom)
        // Scaling the offset by the ratio keeps the image point under the focus fixed. For
        // example, going from zoom 1 to 2 at fx 100 with tx 0 gives tx -100.
        val r = nz / zoom
        tx = fx - (fx - tx) * r
        ty = fy - (fy - ty) * r
        zoom = nz
        apply()
    }

    fun reset(z: Float) { zoom = z.coerceIn(minZoom, maxZoom); tx = 0f; ty = 0f; apply() }

    fun apply() {
        val d = drawable ?: return
        val s = fit() * zoom
        val w = d.intrinsicWidth * s; val h = d.intrinsicHeight * s
        // توسيط أفقي إن كانت الصورة أضيق من العرض، وإلا تقييد الإزاحة داخل الحدود
        tx = if (w <= width) (width - w) / 2 else tx.coerceIn(width - w, 0f)
        // An image shorter than the view stays top-aligned. A taller one is clamped so no gap
        // shows above or below.
        ty = if (h <= height) 0f else ty.coerceIn(height - h, 0f)
        matrix.setScale(s, s)
        matrix.postTranslate(tx, ty)
        imageMatrix = matrix
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh); apply()
    }

    private val scaler = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean { scaling = true; return true }
        override fun onScale(d: ScaleGestureDetector): Boolean {
            zoomAround(zoom * d.scaleFactor, d.focusX, d.focusY); return true
        }
        override fun onScaleEnd(d: ScaleGestureDetector) {
            scaling = false; onZoomEnd?.invoke(zoom)
        }
    })

    private val pan = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Drags are ignored during a pinch, so the two gestures do not both move the offset.
            if (scaling) return false
            tx -= dx; ty -= dy; apply(); return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Any zoom above 1.2 returns to 1, and anything lower jumps to 2.5 around the tap
            // point.
            val target = if (zoom > 1.2f) 1.0f else 2.5f
            zoomAround(target, e.x, e.y); onZoomEnd?.invoke(zoom); return true
        }
    })

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        scaler.onTouchEvent(ev)
        // Scroll and double-tap detection only receives events while no pinch is in progress.
        if (!scaler.isInProgress) pan.onTouchEvent(ev)
        return true
    }
}
