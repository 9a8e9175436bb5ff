/*
 * Callback that marks the due prayer answered, starts AfterPrayerActivity with the prayer in the
 * "prayer" extra, then refreshes the main screen.
 */
package com.calnovio.sallialayh

import android.content.Intent

internal class AfterPrayerQuestionOpen(private val activity: MainActivity, private val due: AfterPrayer.Due) : () -> Unit {
    override fun invoke() {
        AfterPrayer.markAnswered(activity, due.prayer)
        activity.startActivity(Intent(activity, AfterPrayerActivity::class.java).putExtra("prayer", due.prayer))
        activity.refresh()
    }
}
