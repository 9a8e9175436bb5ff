/*
 * Action that previews the voice that Adhan.voice returns for key k.
 */
package com.calnovio.sallialayh

internal class VoicePreviewAction(private val activity: MainActivity, private val k: String) : Function0<Unit> {
    override operator fun invoke() { Adhan.preview(activity, Adhan.voice(activity, k)) }
}
