/*
 * Toggle that sets adhan on or off for every prayer name in PrayerTimes.names, then refreshes the
 * screen and reschedules.
 */
package com.calnovio.sallialayh

import android.widget.LinearLayout

internal class AdhanToggle(private val activity: MainActivity, private val cAdh: LinearLayout) : Function1<Boolean, Unit> {
    override operator fun invoke(on: Boolean) {
        for (n in PrayerTimes.names.keys) Adhan.setOn(activity, n, on)
        // The refresh is posted to run after the loop and is skipped if the activity is closing by
        // then.
        cAdh.post { if (!activity.isFinishing && !activity.isDestroyed) activity.refresh() }
        // Rescheduling runs off the main thread; failures are ignored.
        Thread { try { Adhan.refreshAndSchedule(activity.applicationContext) } catch (_: Exception) {} }.start()
    }
}
