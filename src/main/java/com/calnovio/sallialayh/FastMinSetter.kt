/*
 * Setter callback that passes the Int to Nudges.setFastMin, without calling rescheduleNudges
 * afterwards.
 */
package com.calnovio.sallialayh

internal class FastMinSetter(private val activity: MainActivity) : Function1<Int, Unit> {
    override operator fun invoke(m: Int) { Nudges.setFastMin(activity, m) }
}
