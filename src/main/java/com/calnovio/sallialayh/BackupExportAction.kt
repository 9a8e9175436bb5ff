/*
 * Action callback that forwards every invocation to Backup.export with the activity.
 */
package com.calnovio.sallialayh

internal class BackupExportAction(private val activity: MainActivity) : Function0<Unit> {
    override operator fun invoke() { Backup.export(activity) }
}
