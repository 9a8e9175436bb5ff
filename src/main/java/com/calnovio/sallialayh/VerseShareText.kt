/*
 * Records the "ayah" habit, then shares the verse text between the two escaped bracket characters,
 * with its reference in parentheses below.
 */
package com.calnovio.sallialayh

internal class VerseShareText(private val activity: MainActivity, private val v: Verse) : () -> Unit {
    override fun invoke() {
        Habit.mark(activity, "ayah")
        Ui.share(activity, "\ufd3f ${v.text} \ufd3e\n(${v.ref})")
    }
}
