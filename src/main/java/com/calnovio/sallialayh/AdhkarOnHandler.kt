package com.calnovio.sallialayh

internal class AdhkarOnHandler(private val activity: MainActivity, private val ev: Boolean) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        AdhkarRemind.setOn(activity, ev, on)
        activity.refresh()
    }
}
