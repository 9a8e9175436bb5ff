/*
 * Setter callback that passes the Int unchanged to Wird.setGoal with the activity.
 */
package com.calnovio.sallialayh

internal class WirdGoalSetter(private val activity: MainActivity) : Function1<Int, Unit> {
    override operator fun invoke(p: Int) { Wird.setGoal(activity, p) }
}
