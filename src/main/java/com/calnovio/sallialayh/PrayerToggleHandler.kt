/*
 * Forwards a switch's checked state to MainActivity.onPrayerToggle.
 */
package com.calnovio.sallialayh

internal class PrayerToggleHandler(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = activity.onPrayerToggle(checked)
}
