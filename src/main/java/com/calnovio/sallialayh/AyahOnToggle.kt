/*
 * Toggle callback that passes the flag to Nudges.setAyahOn, then calls rescheduleNudges.
 */
package com.calnovio.sallialayh

internal class AyahOnToggle(private val activity: MainActivity) : Function1<Boolean, Unit> {
    override operator fun invoke(on: Boolean) {
        Nudges.setAyahOn(activity, on); rescheduleNudges(activity)
    }
}
