/*
 * Reads the stored approach lead value from Prefs on each call.
 */
package com.calnovio.sallialayh

internal class ApproachLeadGetter(private val activity: MainActivity) : () -> Int {
    override fun invoke() = Prefs.approachLead(activity)
}
