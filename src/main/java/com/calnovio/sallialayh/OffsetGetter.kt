/*
 * Reads the stored offset for key k from Prefs2 on each call.
 */
package com.calnovio.sallialayh

internal class OffsetGetter(private val activity: MainActivity, private val k: String) : () -> Int {
    override fun invoke() = Prefs2.offset(activity, k)
}
