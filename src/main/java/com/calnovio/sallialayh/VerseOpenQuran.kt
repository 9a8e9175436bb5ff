/*
 * Records the "ayah" habit, then opens QuranActivity at the start page of the verse's surah.
 */
package com.calnovio.sallialayh

internal class VerseOpenQuran(private val activity: MainActivity, private val v: Verse) : () -> Unit {
    override fun invoke() {
        Habit.mark(activity, "ayah")
        QuranActivity.open(activity, SurahData.startPage(v.surah))
    }
}
