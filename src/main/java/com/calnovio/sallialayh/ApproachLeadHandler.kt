/*
 * Saves a new approach lead m, then reschedules prayer times on a new thread, discarding any
 * exception.
 */
package com.calnovio.sallialayh

internal class ApproachLeadHandler(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(m: Int) {
        Prefs.setApproachLead(activity, m)
        Thread { try { PrayerTimes.refreshAndSchedule(activity.applicationContext) } catch (e: Exception) {} }.start()
    }
}
