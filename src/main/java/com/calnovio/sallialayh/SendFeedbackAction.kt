/*
 * Action callback that forwards every invocation to the activity's sendFeedback method.
 */
package com.calnovio.sallialayh

internal class SendFeedbackAction(private val activity: MainActivity) : Function0<Unit> {
    override operator fun invoke() { activity.sendFeedback() }
}
