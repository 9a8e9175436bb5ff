/*
 * Toggle callback that passes the flag to Prefs.setQuiet, then calls activity.refresh, in that
 * order.
 */
package com.calnovio.sallialayh

internal class QuietToggle(private val activity: MainActivity) : Function1<Boolean, Unit> {
    override operator fun invoke(on: Boolean) {
        Prefs.setQuiet(activity, on); activity.refresh()
    }
}
