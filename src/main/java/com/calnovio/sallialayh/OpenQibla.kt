/*
 * Callback that starts QiblaActivity from the main activity with no extras.
 */
package com.calnovio.sallialayh

import android.content.Intent

internal class OpenQibla(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.startActivity(Intent(activity, QiblaActivity::class.java))
}
