/*
 * Action that starts ThemePickActivity through an explicit intent built from the activity.
 */
package com.calnovio.sallialayh

import android.content.Intent

internal class OpenThemePickAction(private val activity: MainActivity) : Function0<Unit> {
    override operator fun invoke() { activity.startActivity(Intent(activity, ThemePickActivity::class.java)) }
}
