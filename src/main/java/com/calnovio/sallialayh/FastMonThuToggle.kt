/*
 * Toggle callback that passes the flag to Nudges.setFastMonThu, then calls rescheduleNudges.
 */
package com.calnovio.sallialayh

internal class FastMonThuToggle(private val activity: MainActivity) : Function1<Boolean, Unit> {
    override operator fun invoke(on: Boolean) {
        Nudges.setFastMonThu(activity, on); rescheduleNudges(activity)
    }
}
