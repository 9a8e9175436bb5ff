/*
 * Forwards a task key string to MainActivity.onTask.
 */
package com.calnovio.sallialayh

internal class TodayTaskHandler(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(k: String) = activity.onTask(k)
}
