/*
 * Toggle callback that passes the flag to Nudges.setWuduOn, then calls rescheduleNudges.
 */
package com.calnovio.sallialayh

internal class WuduOnToggle(private val activity: MainActivity) : Function1<Boolean, Unit> {
    override operator fun invoke(on: Boolean) {
        Nudges.setWuduOn(activity, on); rescheduleNudges(activity)
    }
}
