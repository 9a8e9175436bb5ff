/*
 * Callback that marks the due prayer answered and refreshes the main screen, opening nothing.
 */
package com.calnovio.sallialayh

internal class AfterPrayerLateRefresh(private val activity: MainActivity, private val due: AfterPrayer.Due) : () -> Unit {
    override fun invoke() {
        AfterPrayer.markAnswered(activity, due.prayer)
        activity.refresh()
    }
}
