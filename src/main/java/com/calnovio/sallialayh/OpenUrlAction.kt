/*
 * Action that opens the held url with an ACTION_VIEW intent. Any exception, such as no app
 * handling the link, is swallowed, so the tap then does nothing.
 */
package com.calnovio.sallialayh

import android.content.Intent
import android.net.Uri

internal class OpenUrlAction(
    private val activity: MainActivity,
    private val url: String
) : Function0<Unit> {
    override operator fun invoke() {
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (_: Exception) {}
    }
}
