/*
 * Getter callback that reads Goals.tasbihTarget for the fixed index i on each call.
 */
package com.calnovio.sallialayh

private class TasbihTargetGetter(private val activity: MainActivity, private val i: Int) : Function0<Int> {
    override operator fun invoke(): Int = Goals.tasbihTarget(activity, i)
}
