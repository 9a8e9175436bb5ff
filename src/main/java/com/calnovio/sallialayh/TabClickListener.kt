/*
 * Binds one tab index and its shared views to a click listener, so every tab forwards clicks to
 * MainActivity.handleTabClick with the same frame, items and panels.
 */
package com.calnovio.sallialayh

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

internal class TabClickListener(private val index: Int, private val activity: MainActivity, private val frame: FrameLayout, private val items: List<*>, private val container: LinearLayout, private val bookmarks: BookmarksView, private val khatma: KhatmaView) : View.OnClickListener {
    override fun onClick(view: View) = MainActivity.handleTabClick(index, activity, frame, items, container, bookmarks, khatma, view)
}
