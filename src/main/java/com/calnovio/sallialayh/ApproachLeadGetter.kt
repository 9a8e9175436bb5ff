/*
 * Reads the stored approach lead value from Prefs2 on each call.
 */
package com.calnovio.sallialayh

internal class ApproachLeadGetter(private val activity: MainActivity) : () -> Int {
    override fun invoke() = Prefs2.approachLead(activity)
}
