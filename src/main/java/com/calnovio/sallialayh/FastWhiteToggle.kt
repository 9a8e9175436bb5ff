/*
 * Toggle callback that passes the flag to Nudges.setFastWhite, then calls rescheduleNudges.
 */
package com.calnovio.sallialayh

internal class FastWhiteToggle(private val activity: MainActivity) : Function1<Boolean, Unit> {
    override operator fun invoke(on: Boolean) {
        Nudges.setFastWhite(activity, on); rescheduleNudges(activity)
    }
}
