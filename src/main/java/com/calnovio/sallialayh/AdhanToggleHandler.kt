/*
 * Saves the adhan switch for key k, then starts a thread running Adhan.refreshAndSchedule with the
 * application context, discarding any exception.
 */
package com.calnovio.sallialayh

internal class AdhanToggleHandler(private val activity: MainActivity, private val k: String) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        Adhan.setOn(activity, k, on)
        // إعادة الجدولة في الخلفية
        Thread { try { Adhan.refreshAndSchedule(activity.applicationContext) } catch (e: Exception) {} }.start()
    }
}
