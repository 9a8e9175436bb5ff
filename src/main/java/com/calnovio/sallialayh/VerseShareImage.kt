/*
 * Records the "ayah" habit, then wraps the bracketed verse text and its reference in a Dhikr for
 * ShareImage.share.
 */
package com.calnovio.sallialayh

internal class VerseShareImage(private val activity: MainActivity, private val v: Verse) : () -> Unit {
    override fun invoke() {
        Habit.mark(activity, "ayah")
        ShareImage.share(activity, Dhikr("\ufd3f ${v.text} \ufd3e", v.ref))
    }
}
