/*
 * Builds a closed five-pointed star Path for NavIcon.
 */
package com.calnovio.sallialayh

import android.graphics.Path
import kotlin.math.cos

// five-pointed star path (outer and inner radius alternate)
internal fun starPath(cx: Float, cy: Float, rOut: Float, rIn: Float): Path {
    val p = Path()
    for (i in 0 until 10) {
        val r = if (i % 2 == 0) rOut else rIn
        // Vertices step 36 degrees from -90, which points straight up on screen, so i = 0 is (cx,
        // cy - rOut).
        val ang = Math.toRadians(-90.0 + i * 36.0)
        val x = (cos(ang) * r).toFloat() + cx; val y = (r * Math.sin(ang)).toFloat() + cy
        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    p.close(); return p
}
