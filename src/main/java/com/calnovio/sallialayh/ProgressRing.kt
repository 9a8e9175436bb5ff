/*
 * Draws a circular progress ring with a "done/total" count and a label underneath. set() records
 * the counts and the target fraction, then either animates the drawn fraction or assigns it at
 * once. onDraw scales stroke, arc and text from the smaller side of the view.
 */
package com.calnovio.sallialayh

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.DecelerateInterpolator

// حلقة إنجاز اليوم — متحرّكة عند التغيير، بالعدد في المنتصف
class ProgressRing(ctx: Context) : View(ctx) {
    private var shown = 0f
    var done = 0;  var total = 3
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Ui.PAPER2; strokeCap = Paint.Cap.ROUND }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Ui.TEAL; strokeCap = Paint.Cap.ROUND }
    private val num = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.TX; textAlign = Paint.Align.CENTER; typeface = Ui.lalezar(ctx) }
    private val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.SUB; textAlign = Paint.Align.CENTER }
    private val rect = RectF()
    /** The running animation, cancelled by the next set so it cannot overwrite the new fraction. */
    private var anim: ValueAnimator? = null

    fun set(done: Int, total: Int, animate: Boolean) {
        this.done = done; this.total = total
        // A total of 0 yields 0 instead of dividing; 2 of 3 gives about 0.667.
        val target = if (total == 0) 0f else done.toFloat() / total
        // The animation always starts from 0, not from the fraction already drawn.
        anim?.cancel()
        if (animate && !Habit.noAnim) {
            anim = ValueAnimator.ofFloat(0f, target).apply {
                duration = 900; interpolator = DecelerateInterpolator()
                addUpdateListener { shown = it.animatedValue as Float; invalidate() }
                start()
            }
        } else { shown = target; invalidate() }
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val s = minOf(w, h)
        val sw = (s * 0.11f)
        track.strokeWidth = sw; arc.strokeWidth = sw
        // Inset by half the stroke width so the stroke stays inside the square: a 200px side gives
        // a 22px stroke and an 11px inset.
        rect.set((w-s)/2 + sw/2, (h-s)/2 + sw/2, (w+s)/2 - sw/2, (h+s)/2 - sw/2)
        c.drawArc(rect, 0f, 360f, false, track)
        // Starts at the top (-90°) and sweeps clockwise; a fraction of 0.5 draws 180°.
        if (shown > 0) c.drawArc(rect, -90f, 360f * shown, false, arc)
        num.textSize = s * 0.34f
        sub.textSize = s * 0.13f
        c.drawText("$done/$total", w/2, h/2 + s*0.06f, num)
        c.drawText("اليوم", w/2, h/2 + s*0.27f, sub)
    }
}
