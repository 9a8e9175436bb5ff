package com.calnovio.sallialayh

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Test helpers: every TextView under [v], the first shown one holding [s], and a tap on it. */
internal fun texts(v: View): List<TextView> = when (v) {
    is TextView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

internal fun find(a: Activity, s: String) = texts(a.window.decorView).firstOrNull { it.isShown && it.text.toString().contains(s) }

internal fun click(a: Activity, s: String) {
    var v: View = find(a, s)!!
    while (!v.isClickable) v = v.parent as View
    v.performClick(); shadowOf(Looper.getMainLooper()).idle()
}
