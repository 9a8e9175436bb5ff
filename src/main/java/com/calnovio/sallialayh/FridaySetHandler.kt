/*
 * Saves the Friday on/off choice through Friday.set, then refreshes the main screen.
 */
package com.calnovio.sallialayh

internal class FridaySetHandler(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        Friday.set(activity, on)
        activity.refresh()
    }
}
