/*
 * Callback that hands the card, activity and due prayer to MainActivity.afterPrayerCardLate when
 * invoked.
 */
package com.calnovio.sallialayh

import android.widget.LinearLayout

internal class AfterPrayerQuestionLate(private val card: LinearLayout, private val activity: MainActivity, private val due: AfterPrayer.Due) : () -> Unit {
    override fun invoke() = MainActivity.afterPrayerCardLate(card, activity, due)
}
