/*
 * Reads and writes three tasbih targets in preferences under keys "tb_t0" to "tb_t2", clamping
 * them to 1..99999.
 */
package com.calnovio.sallialayh

import android.content.Context

/** Tasbih targets stored in preferences. */
object Goals {
    private fun p(c: Context) = Prefs.sp(c)
    /**
     * Only the default lookup clamps i to 0..2, so i = 5 reads key "tb_t5" with a default of 100.
     */
    private val DEFAULT_TASBIH = listOf(33, 99, 100)

    /** The user's target for tasbih [i] (0..2) — defaults are the classic 33/99/100. */
    fun tasbihTarget(c: Context, i: Int): Int =
        p(c).getInt("tb_t$i", DEFAULT_TASBIH[i.coerceIn(0, 2)]).coerceIn(1, 99999)
    /**
     * Writes also clamp, so 0 is stored as 1.
     */
    fun setTasbihTarget(c: Context, i: Int, v: Int) =
        p(c).edit().putInt("tb_t$i", v.coerceIn(1, 99999)).apply()

    /** All three targets, in tasbih index order. */
    fun tasbihTargets(c: Context): List<Int> = listOf(0, 1, 2).map { tasbihTarget(c, it) }
}
