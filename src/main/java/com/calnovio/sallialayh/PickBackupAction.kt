/*
 * Action callback that forwards every invocation to the activity's pickBackup method.
 */
package com.calnovio.sallialayh

internal class PickBackupAction(private val activity: MainActivity) : Function0<Unit> {
    override operator fun invoke() { activity.pickBackup() }
}
