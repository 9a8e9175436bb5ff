/*
 * Getter callback that reads Goals.tasbihTarget for the fixed index i on each call.
 */
package com.calnovio.sallialayh

internal class TasbihTargetGetter(private val activity: MainActivity, private val i: Int) : Function0<Int> {
    override operator fun invoke(): Int = Goals.tasbihTarget(activity, i)
}
