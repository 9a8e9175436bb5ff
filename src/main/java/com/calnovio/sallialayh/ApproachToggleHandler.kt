/*
 * Saves the approach switch, then starts a thread running PrayerTimes.refreshAndSchedule with the
 * application context, discarding any exception.
 */
package com.calnovio.sallialayh

internal class ApproachToggleHandler(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        Prefs.setApproachOn(activity, v)
        // إعادة جدولة أوقات الصلاة في الخلفية
        Thread { try { PrayerTimes.refreshAndSchedule(activity.applicationContext) } catch (e: Exception) {} }.start()
    }
}
