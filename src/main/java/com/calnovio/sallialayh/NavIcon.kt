/*
 * Draws one of a fixed set of outline icons, chosen by an integer kind and painted in a given
 * color. onDraw scales the canvas so that a 24 by 24 unit design grid fills the shorter side of
 * the view, and a when block then picks the shapes for the kind. Every branch uses one shared
 * Paint, and some branches change its style or width. Kinds 5 and 20 reuse starPath for the
 * outlined and the filled star, and any kind outside 0 to 20 falls through to the gear drawing.
 */
package com.calnovio.sallialayh

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Both kind and color are read-only, so a view draws the same icon in the same color for its whole
 * life.
 */
class NavIcon(ctx: Context, private val kind: Int, private val color: Int) : View(ctx) {
    /**
     * Created once and reused by every draw. Style is not reset at the top of onDraw. This works
     * because kind never changes: kind 1 sets STROKE before its first stroke, and kind 20 restores
     * STROKE itself.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    override fun onDraw(canvas: Canvas) {
        // icons are drawn on a 24x24 unit grid
        val s = min(width, height) / 24f
        // Paired with restore at the end, so the scaling does not carry over to anything drawn on
        // the canvas after this view.
        canvas.save(); canvas.scale(s, s)
        // Stroke width is in grid units and is scaled with the shapes, so 1.9 becomes 7.6 px at s
        // = 4. Resetting it here undoes the widths set by kinds 1 and the gear.
        paint.color = color; paint.strokeWidth = 1.9f
        when (kind) {
            0 -> { // home
                val p = Path().apply { moveTo(3.2f, 11.2f); lineTo(12f, 3.6f); lineTo(20.8f, 11.2f) }
                canvas.drawPath(p, paint)
                canvas.drawRoundRect(RectF(5.6f, 10.6f, 18.4f, 20.2f), 2.2f, 2.2f, paint)
                canvas.drawRoundRect(RectF(10.2f, 14.6f, 13.8f, 20.2f), 1.2f, 1.2f, paint)
            }
            1 -> { // prayer beads
                // This ring has radius a and is centred at (12, 9.6), so its lowest point is at y
                // = 9.6 + 5.6 = 15.2.
                val cx = 12f; val cy = 9.6f; val a = 5.6f
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.3f
                canvas.drawCircle(cx, cy, a, paint)
                paint.style = Paint.Style.FILL
                // Nine beads, 40 degrees apart, cover the full ring. Because y grows downward, i =
                // 0 sits at (17.6, 9.6) on the right and i = 2, at 80 degrees, sits near the
                // bottom at about y 15.1.
                for (i in 0 until 9) {
                    val ang = Math.toRadians(i * 40.0)
                    canvas.drawCircle((cos(ang) * a).toFloat() + cx, (a * Math.sin(ang)).toFloat() + cy, 1.75f, paint)
                }
                // The paint is still in FILL here, so the end circle below the stem is drawn
                // solid.
                canvas.drawLine(cx, 16.400002f, cx, 18.2f, paint)
                canvas.drawCircle(cx, 19.9f, 2.1f, paint)
            }
            2 -> { // open book
                val p = Path().apply {
                    // Two cubics meet at the spine point (12, 7) on top and two more meet at (12,
                    // 19.2) below, which closes a two-page outline. The spine line is drawn
                    // separately.
                    moveTo(3.4f, 6.2f); cubicTo(6.6f, 4.9f, 9.8f, 5.4f, 12f, 7f)
                    cubicTo(14.2f, 5.4f, 17.4f, 4.9f, 20.6f, 6.2f); lineTo(20.6f, 18.4f)
                    cubicTo(17.4f, 17.1f, 14.2f, 17.6f, 12f, 19.2f)
                    cubicTo(9.8f, 17.6f, 6.6f, 17.1f, 3.4f, 18.4f); close()
                }
                canvas.drawPath(p, paint); canvas.drawLine(12f, 7.2f, 12f, 19f, paint)
            }
            3 -> { // mosque
                // A single cubic whose control points at y 6.4 pull the arch up between the wall
                // tops at x 6.6 and 17.4.
                val p = Path().apply { moveTo(6.6f, 11.6f); cubicTo(6.6f, 6.4f, 17.4f, 6.4f, 17.4f, 11.6f) }
                canvas.drawPath(p, paint)
                canvas.drawLine(12f, 6.2f, 12f, 4.2f, paint)
                canvas.drawCircle(12f, 3.4f, 0.9f, paint)
                canvas.drawRoundRect(RectF(5.6f, 11.4f, 18.4f, 20f), 1.2f, 1.2f, paint)
                // The doorway is open at the bottom, starting and ending on the base line y = 20.
                val door = Path().apply { moveTo(10.4f, 20f); lineTo(10.4f, 16.6f)
                    cubicTo(10.4f, 14.4f, 13.6f, 14.4f, 13.6f, 16.6f); lineTo(13.6f, 20f) }
                canvas.drawPath(door, paint)
                canvas.drawLine(3.6f, 9.6f, 3.6f, 20f, paint)          // minaret
                canvas.drawLine(20.4f, 9.6f, 20.4f, 20f, paint)        // minaret
                // The small caps sit just above the pole tops: 8.6 + 0.85 = 9.45, which is above
                // 9.6.
                canvas.drawCircle(3.6f, 8.6f, 0.85f, paint)
                canvas.drawCircle(20.4f, 8.6f, 0.85f, paint)
            }
            4 -> { // sun
                canvas.drawCircle(12f, 12f, 4.5f, paint)
                for (i in 0 until 8) {
                    // Rays run from radius 7 to 9.6, which leaves a 2.5 unit gap outside the 4.5
                    // radius disc. At i = 0 the ray spans x 19 to 21.6 along y = 12.
                    val ang = Math.toRadians(i * 45.0); val w = 7f
                    val cx = cos(ang).toFloat(); val cy = sin(ang).toFloat()
                    canvas.drawLine(12f + cx * w, 12f + cy * w, 12f + cx * 9.6f, 12f + cy * 9.6f, paint)
                }
            }
            5 -> { // star
                // The centre at y 12.4, slightly below the middle, balances the five points. The
                // outer radius is 8.6 and the inner radius is 3.7.
                canvas.drawPath(starPath(12f, 12.4f, 8.6f, 3.7f), paint)
            }
            6 -> { // sapling
                canvas.drawLine(12f, 21f, 12f, 11.5f, paint)
                // Each leaf is a cubic pair that leaves the stem and returns to the same point.
                // The left leaf joins at y 13.2, and the right one joins at 11.2, just above the
                // stem top at 11.5.
                val out = Path().apply { moveTo(12f, 13.2f); cubicTo(6.6f, 13.2f, 4.4f, 9.6f, 4.2f, 6.4f)
                    cubicTo(8.6f, 6.4f, 11.4f, 9.2f, 12f, 13.2f) }
                canvas.drawPath(out, paint)
                val inn = Path().apply { moveTo(12f, 11.2f); cubicTo(17.4f, 11.2f, 19.6f, 7.6f, 19.8f, 4.4f)
                    cubicTo(15.4f, 4.4f, 12.6f, 7.2f, 12f, 11.2f) }
                canvas.drawPath(inn, paint)
            }
            7 -> { // heart
                val heart = Path().apply {
                    // The path starts and ends at the bottom tip (12, 20.4) and dips to the cleft
                    // at (12, 8). The two halves use x coordinates mirrored around 12, for example
                    // 3.2 and 20.8.
                    moveTo(12f, 20.4f); cubicTo(3.2f, 14.6f, 2.6f, 9.4f, 5.6f, 6.6f)
                    cubicTo(8.2f, 4.2f, 11.2f, 5.4f, 12f, 8f)
                    cubicTo(12.8f, 5.4f, 15.8f, 4.2f, 18.4f, 6.6f)
                    cubicTo(21.4f, 9.4f, 20.8f, 14.6f, 12f, 20.4f)
                }
                canvas.drawPath(heart, paint)
            }
            8 -> { // drop
                val p = Path().apply {
                    // Runs from the tip at (12, 3.2) around to a rounded base at y 21.2 and ends
                    // back at the start point.
                    moveTo(12f, 3.2f)
                    cubicTo(17.2f, 9.2f, 18.6f, 12.4f, 18.6f, 15.2f)
                    cubicTo(18.6f, 19f, 15.6f, 21.2f, 12f, 21.2f)
                    cubicTo(8.4f, 21.2f, 5.4f, 19f, 5.4f, 15.2f)
                    cubicTo(5.4f, 12.4f, 6.8f, 9.2f, 12f, 3.2f)
                }
                canvas.drawPath(p, paint)
            }
            9 -> { // crescent
                val moon = Path().apply {
                    // The outer curve runs down the left side to (19, 19.6), and the inner curve
                    // comes back up to the start point, so the band between them forms the
                    // crescent.
                    moveTo(15.6f, 3.6f)
                    cubicTo(9f, 5.2f, 6.4f, 12.4f, 9.6f, 18f)
                    cubicTo(12f, 22f, 16.4f, 22.2f, 19f, 19.6f)
                    cubicTo(12.6f, 20.2f, 8.6f, 13.6f, 10.8f, 8.4f)
                    cubicTo(12f, 5.6f, 13.8f, 4.2f, 15.6f, 3.6f)
                }
                canvas.drawPath(moon, paint)
            }
            10 -> { // person
                // A head circle above an open shoulder curve whose ends rest at y 20.6.
                canvas.drawCircle(12f, 8.4f, 3.6f, paint)
                val v = Path().apply {
                    moveTo(4.6f, 20.6f); cubicTo(5.4f, 15.4f, 18.6f, 15.4f, 19.4f, 20.6f)
                }
                canvas.drawPath(v, paint)
            }
            11 -> { // shield
                val k = Path().apply {
                    // Starts at the peak (12, 3), slopes to the shoulders at y 6, runs straight
                    // down to 12.2 and curves to the bottom point (12, 21.4). close() returns to
                    // the peak from (4.4, 6).
                    moveTo(12f, 3f); lineTo(19.6f, 6f); lineTo(19.6f, 12.2f)
                    cubicTo(19.6f, 17.4f, 15.6f, 20.4f, 12f, 21.4f)
                    cubicTo(8.4f, 20.4f, 4.4f, 17.4f, 4.4f, 12.2f); lineTo(4.4f, 6f); close()
                }
                canvas.drawPath(k, paint)
            }
            12 -> { // book
                // Unlike kind 2, the pages here are two open paths that hang from the spine
                // between (12, 6.6) and (12, 19.4), mirrored across x = 12.
                canvas.drawLine(12f, 6.4f, 12f, 20.4f, paint)
                val leftPage = Path().apply {
                    moveTo(12f, 6.6f); cubicTo(9f, 4.6f, 5.6f, 4.6f, 3.6f, 5.6f)
                    lineTo(3.6f, 18.4f); cubicTo(5.6f, 17.4f, 9f, 17.4f, 12f, 19.4f)
                }
                canvas.drawPath(leftPage, paint)
                val rightPage = Path().apply {
                    moveTo(12f, 6.6f); cubicTo(15f, 4.6f, 18.4f, 4.6f, 20.4f, 5.6f)
                    lineTo(20.4f, 18.4f); cubicTo(18.4f, 17.4f, 15f, 17.4f, 12f, 19.4f)
                }
                canvas.drawPath(rightPage, paint)
            }
            13 -> { // speaker
                val p = Path().apply {
                    // A closed body outline. Each arc sweeps 110 degrees starting at -55, so it is
                    // centred on the rightward direction. The second arc uses a larger oval, so it
                    // sits further out.
                    moveTo(4f, 9.6f); lineTo(7.6f, 9.6f); lineTo(12.4f, 5.4f); lineTo(12.4f, 18.6f)
                    lineTo(7.6f, 14.4f); lineTo(4f, 14.4f); close()
                }
                canvas.drawPath(p, paint)
                canvas.drawArc(RectF(10.6f, 7f, 18.6f, 17f), -55f, 110f, false, paint)
                canvas.drawArc(RectF(12.6f, 4.6f, 22.6f, 19.4f), -55f, 110f, false, paint)
            }
            14 -> { // compass
                // The needle is a diamond with points at y 6.6 and 17.4, inside a circle that
                // spans 3.6 to 20.4.
                canvas.drawCircle(12f, 12f, 8.4f, paint)
                val needle = Path().apply {
                    moveTo(12f, 6.6f); lineTo(14.8f, 12f); lineTo(12f, 17.4f); lineTo(9.2f, 12f); close()
                }
                canvas.drawPath(needle, paint)
            }
            15 -> { // scales
                canvas.drawLine(12f, 4f, 12f, 20.4f, paint)
                canvas.drawLine(4.6f, 6.4f, 19.4f, 6.4f, paint)
                canvas.drawLine(7.4f, 20.4f, 16.6f, 20.4f, paint)
                canvas.drawLine(4.6f, 6.4f, 4.6f, 9f, paint)
                canvas.drawLine(19.4f, 6.4f, 19.4f, 9f, paint)
                // A sweep from 0 to 180 degrees passes through 90, which points down on screen.
                // Each pan is therefore the lower half of its oval, reaching y 13.6 below the
                // centre at 11.
                canvas.drawArc(RectF(2f, 8.4f, 7.2f, 13.6f), 0f, 180f, false, paint)
                canvas.drawArc(RectF(16.8f, 8.4f, 22f, 13.6f), 0f, 180f, false, paint)
            }
            16 -> { // calendar
                // A box with a header line at y 10.4, and two pegs that cross the top edge at y 6.
                canvas.drawRoundRect(RectF(3.6f, 6f, 20.4f, 20.6f), 2.2f, 2.2f, paint)
                canvas.drawLine(3.6f, 10.4f, 20.4f, 10.4f, paint)
                canvas.drawLine(8f, 3.4f, 8f, 7f, paint)
                canvas.drawLine(16f, 3.4f, 16f, 7f, paint)
            }
            17 -> { // pen
                val k = Path().apply {
                    // A closed outline from the tip at (4, 20). The extra line, from (14, 6.2) to
                    // (17.8, 10), runs parallel to the end edge and marks a band near it.
                    moveTo(4f, 20f); lineTo(6f, 14.2f); lineTo(16.4f, 3.8f); lineTo(20.2f, 7.6f); lineTo(9.8f, 18f); close()
                }
                canvas.drawPath(k, paint)
                canvas.drawLine(14f, 6.2f, 17.8f, 10f, paint)
            }
            18 -> { // candle
                // The body spans y 9.6 to 20.6. The flame is a closed teardrop from (12, 2.6) down
                // to 8.6, which leaves a 1 unit gap above the body.
                canvas.drawRoundRect(RectF(8.2f, 9.6f, 15.8f, 20.6f), 1.6f, 1.6f, paint)
                val flame = Path().apply { moveTo(12f, 2.6f); cubicTo(15.2f, 5.4f, 14.4f, 8.6f, 12f, 8.6f)
                    cubicTo(9.6f, 8.6f, 8.8f, 5.4f, 12f, 2.6f) }
                canvas.drawPath(flame, paint)
            }
            19 -> { // magnifier
                canvas.drawCircle(10.4f, 10.4f, 6.6f, paint)
                // The handle starts at (15.2, 15.2), about 6.8 units from the lens centre, just
                // outside the 6.6 radius.
                canvas.drawLine(15.2f, 15.2f, 20.4f, 20.4f, paint)
            }
            20 -> { // star (filled)
                // FILL applies only to this kind and is set back to STROKE at once, so the shared
                // paint leaves this branch in stroke style.
                paint.style = Paint.Style.FILL
                canvas.drawPath(starPath(12f, 12.4f, 8.6f, 3.7f), paint)
                paint.style = Paint.Style.STROKE
            }
            else -> { // gear (settings)
                // A heavier stroke for this icon only. The eight teeth run from radius 5.2 to 7.9,
                // outside the ring of radius 4.
                paint.strokeWidth = 2.1f
                canvas.drawCircle(12f, 12f, 4f, paint)
                canvas.drawCircle(12f, 12f, 1.5f, paint)
                for (i in 0 until 8) {
                    val ang = Math.toRadians(i * 45.0)
                    val cx = cos(ang).toFloat(); val cy = sin(ang).toFloat()
                    canvas.drawLine(12f + cx * 5.2f, 12f + cy * 5.2f, 12f + cx * 7.9f, 12f + cy * 7.9f, paint)
                }
            }
        }
        canvas.restore()
    }
}
