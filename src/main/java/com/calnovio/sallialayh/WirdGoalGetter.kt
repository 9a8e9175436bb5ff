/*
 * Getter callback that reads Wird.goal afresh on every invocation, with no caching.
 */
package com.calnovio.sallialayh

internal class WirdGoalGetter(private val activity: MainActivity) : Function0<Int> {
    override operator fun invoke(): Int = Wird.goal(activity)
}
