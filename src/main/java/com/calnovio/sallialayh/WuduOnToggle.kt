/*
 * Toggle callback that passes the flag to Nudges.setWuduOn, then calls invokeNudgeSched.
 */
package com.calnovio.sallialayh

internal class WuduOnToggle(private val activity: MainActivity) : Function1<Boolean, Unit> {
    override operator fun invoke(on: Boolean) {
        Nudges.setWuduOn(activity, on); invokeNudgeSched(activity)
    }
}
