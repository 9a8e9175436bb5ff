/*
 * Action callback that forwards every invocation to ReminderService.fire with the activity.
 */
package com.calnovio.sallialayh

internal class FireReminderAction(private val activity: MainActivity) : Function0<Unit> {
    override operator fun invoke() { ReminderService.fire(activity) }
}
