/*
 * Time picker preset to the minute-of-day fm; the chosen time is saved, Friday rescheduled, then
 * the screen refreshed.
 */
package com.calnovio.sallialayh

import android.app.TimePickerDialog

internal class FridayTimePicker(private val activity: MainActivity, private val fm: Int) : () -> Unit {
    /**
     * An fm of 810 opens at 13:30 in 12-hour form; picking 9:05 saves 545.
     */
    override fun invoke() = TimePickerDialog(activity, TimePickerDialog.OnTimeSetListener { _, h, m ->
        Prefs.setFridayMin(activity, h * 60 + m)
        Friday.schedule(activity)
        activity.refresh()
    }, fm / 60, fm % 60, false).show()
}
