/*
 * Toggle that writes the "calm" boolean into the private "salli" preferences, then recreates the
 * activity.
 */
package com.calnovio.sallialayh

import android.content.Context

internal class CalmToggle(private val activity: MainActivity) : Function1<Boolean, Unit> {
    override operator fun invoke(on: Boolean) {
        activity.getSharedPreferences("salli", Context.MODE_PRIVATE).edit().putBoolean("calm", on).apply()
        // apply updates the in-memory preferences at once, so the recreated activity reads the new
        // value.
        activity.recreate()
    }
}
