/*
 * Setter callback that passes the Int to Nudges.setQiyamMin, without calling rescheduleNudges
 * afterwards.
 */
package com.calnovio.sallialayh

internal class QiyamMinSetter(private val activity: MainActivity) : Function1<Int, Unit> {
    override operator fun invoke(m: Int) { Nudges.setQiyamMin(activity, m) }
}
