/*
 * Setter callback that stores n through Goals.setTasbihTarget at the fixed index i.
 */
package com.calnovio.sallialayh

internal class TasbihTargetSetter(private val activity: MainActivity, private val i: Int) : Function1<Int, Unit> {
    override operator fun invoke(n: Int) { Goals.setTasbihTarget(activity, i, n) }
}
