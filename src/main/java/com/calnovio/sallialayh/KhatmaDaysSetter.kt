/*
 * Setter callback that passes the Int unchanged to Khatma.setDays with the activity.
 */
package com.calnovio.sallialayh

internal class KhatmaDaysSetter(private val activity: MainActivity) : Function1<Int, Unit> {
    override operator fun invoke(d: Int) { Khatma.setDays(activity, d) }
}
