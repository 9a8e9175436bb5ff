/*
 * Callback that starts TasbihActivity from the main activity with no extras.
 */
package com.calnovio.sallialayh

import android.content.Intent

internal class OpenTasbih(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.startActivity(Intent(activity, TasbihActivity::class.java))
}
