/*
 * Paints an octagon with chamfered corners in three passes. First a copy shifted down and right by
 * shadow pixels is filled in the stroke colour to act as the shadow. Then the shape is filled with
 * fill, and finally its outline is drawn in stroke.
 */
package com.calnovio.sallialayh

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** خلفية بأركان مقصوصة (chamfer). ارتفاع الظل = px. */
class CutDrawable(
    private val fill: Int,
    private val stroke: Int,
    private val strokeW: Int,
    private val cut: Int,
    private val shadow: Int,
) : Drawable() {

    /**
     * One Paint is shared by all three passes, so draw sets the style and colour again before each
     * one.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * off shifts every vertex both right and down. Example: a 100-wide box with cut 8 and off 0
     * gives a top edge from (8,0) to (92,0), then a diagonal to (100,8).
     */
    private fun path(b: RectF, off: Float): Path {
        val c = cut.toFloat()
        return Path().apply {
            moveTo(b.left + off + c, b.top + off)
            lineTo(b.right + off - c, b.top + off)
            lineTo(b.right + off, b.top + off + c)
            lineTo(b.right + off, b.bottom + off - c)
            lineTo(b.right + off - c, b.bottom + off)
            lineTo(b.left + off + c, b.bottom + off)
            lineTo(b.left + off, b.bottom + off - c)
            lineTo(b.left + off, b.top + off + c)
            close()
        }
    }

    override fun draw(canvas: Canvas) {
        // The box is shrunk by shadow so that the shifted copy still fits. For example, 100×50
        // bounds with shadow 4 give a 96×46 shape, and its shadow spans 4–100 by 4–50.
        val b = RectF(bounds.left.toFloat(), bounds.top.toFloat(),
            bounds.right.toFloat() - shadow, bounds.bottom.toFloat() - shadow)
        p.style = Paint.Style.FILL
        tone(stroke)
        canvas.drawPath(path(b, shadow.toFloat()), p)   // الظل
        tone(fill)
        canvas.drawPath(path(b, 0f), p)
        p.style  = Paint.Style.STROKE
        p.strokeWidth = strokeW.toFloat()
        tone(stroke)
        canvas.drawPath(path(b, 0f), p)
    }

    /**
     * Set by setAlpha and scaled into each pass's colour, since setting the colour resets the
     * Paint's alpha.
     */
    private var fade = 255
    private fun tone(c: Int) { p.color = c; p.alpha = Color.alpha(c) * fade / 255 }

    /**
     * Alpha and the colour filter affect the shadow, fill and outline alike.
     */
    override fun setAlpha(alpha: Int) { fade = alpha; invalidateSelf() }
    override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
