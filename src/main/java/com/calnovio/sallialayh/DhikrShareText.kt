/*
 * Shares the dhikr text through Ui.share, adding a non-empty note on its own line in parentheses.
 */
package com.calnovio.sallialayh

internal class DhikrShareText(private val activity: MainActivity, private val dk: Dhikr) : () -> Unit {
    override fun invoke() = Ui.share(activity, dk.text + if (dk.note.isNotEmpty()) "\n(${dk.note})" else "")
}
