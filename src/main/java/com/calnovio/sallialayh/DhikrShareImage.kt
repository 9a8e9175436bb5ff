/*
 * Callback that hands the dhikr to ShareImage.share with the activity.
 */
package com.calnovio.sallialayh

internal class DhikrShareImage(private val activity: MainActivity, private val dk: Dhikr) : () -> Unit {
    override fun invoke() = ShareImage.share(activity, dk)
}
