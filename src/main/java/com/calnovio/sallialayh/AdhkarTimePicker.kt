/*
 * Time picker preset to the minute-of-day mm for the reminder chosen by ev; the picked time is
 * saved and rescheduled, then the screen refreshed.
 */
package com.calnovio.sallialayh

import android.app.TimePickerDialog

internal class AdhkarTimePicker(private val activity: MainActivity, private val mm: Int, private val ev: Boolean) : () -> Unit {
    /**
     * An mm of 1110 opens at 18:30 in 12-hour form; picking 6:15 saves 375.
     */
    override fun invoke() = TimePickerDialog(activity, TimePickerDialog.OnTimeSetListener { _, h, m ->
        AdhkarRemind.setMinute(activity, ev, h * 60 + m)
        AdhkarRemind.schedule(activity, ev)
        activity.refresh()
    }, mm / 60, mm % 60, false).show()
}
