/*
 * Toggle callback that passes the flag to Prefs.setSound, with no refresh or rescheduling.
 */
package com.calnovio.sallialayh

internal class SoundToggle(private val activity: MainActivity) : Function1<Boolean, Unit> {
    override operator fun invoke(on: Boolean) { Prefs.setSound(activity, on) }
}
