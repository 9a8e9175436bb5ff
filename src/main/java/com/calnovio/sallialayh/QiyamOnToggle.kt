/*
 * Toggle callback that passes the flag to Nudges.setQiyamOn, then calls rescheduleNudges.
 */
package com.calnovio.sallialayh

internal class QiyamOnToggle(private val activity: MainActivity) : Function1<Boolean, Unit> {
    override operator fun invoke(on: Boolean) {
        Nudges.setQiyamOn(activity, on); rescheduleNudges(activity)
    }
}
