/*
 * Reads the stored offset for key k from Prefs on each call.
 */
package com.calnovio.sallialayh

internal class OffsetGetter(private val activity: MainActivity, private val k: String) : () -> Int {
    override fun invoke() = Prefs.offset(activity, k)
}
