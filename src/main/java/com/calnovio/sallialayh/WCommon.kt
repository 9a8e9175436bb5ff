/*
 * Helpers shared by the home-screen widgets: the saved theme for Ui's colours, an instance's size
 * in dp, a PendingIntent that opens an activity, and a repaint of every placed instance.
 */
package com.calnovio.sallialayh

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

object WCommon {
    /** Widgets have no window to Ui.apply to, so only the theme and the dark flag are set. */
    fun palette(c: Context) { Ui.theme = Prefs.theme(c); Ui.dark = true }

    /** Width and height in dp of widget [id], from its options; 250 by 110 when unknown. */
    fun size(c: Context, id: Int): Pair<Int, Int> {
        val o = AppWidgetManager.getInstance(c).getAppWidgetOptions(id)
        val w = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        val h = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
        return (if (w > 0) w else 250) to (if (h > 0) h else 110)
    }

    /** Opens [cls], with the Int extra [key] when one is given. */
    fun open(c: Context, cls: Class<*>, requestCode: Int, key: String? = null, value: Int = 0): PendingIntent {
        val i = Intent(c, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (key != null) i.putExtra(key, value)
        return PendingIntent.getActivity(c, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun repaint(c: Context, cls: Class<*>, views: (Int) -> RemoteViews) {
        val mgr = AppWidgetManager.getInstance(c)
        for (id in mgr.getAppWidgetIds(ComponentName(c, cls))) mgr.updateAppWidget(id, views(id))
    }
}
