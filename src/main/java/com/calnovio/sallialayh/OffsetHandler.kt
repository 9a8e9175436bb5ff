/*
 * Saves the offset m for key k, then calls SettingsTab.reTimes with the activity.
 */
package com.calnovio.sallialayh

internal class OffsetHandler(private val activity: MainActivity, private val k: String) : (Int) -> Unit {
    override fun invoke(m: Int) {
        Prefs.setOffset(activity, k, m)
        SettingsTab.reTimes(activity)
    }
}
