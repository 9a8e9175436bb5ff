/*
 * Keeps a per-day tap count in shared preferences and shows it on a home-screen widget. Each tap
 * arrives as an ACTION_TAP broadcast to this provider, which increments the stored count, vibrates
 * briefly and repaints every instance through updateAll. All instances read the same key, so they
 * show the same number.
 */
package com.calnovio.sallialayh

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Vibrator
import android.util.TypedValue
import android.widget.RemoteViews

/**
 * Salawat counter widget — today's count big, tap anywhere to add +1.
 * Resets each day automatically (key is date-based).
 * A separate small button opens the full Tasbih screen.
 */
class CounterWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // A separate RemoteViews is built for each widget id so that each one is drawn at its own
        // size.
        for (id in ids) mgr.updateAppWidget(id, views(context, id))
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // super handles the standard widget broadcasts. Only the custom tap action changes the
        // count.
        if (intent.action == ACTION_TAP) { bump(context); updateAll(context) }
    }

    companion object {
        const val ACTION_TAP = "com.calnovio.sallialayh.COUNTER_TAP"
        /**
         * The key embeds Wird.dayKey of the current time, so the first read on a new day finds no
         * entry and count returns 0.
         */
        private fun key(c: Context) = "salawat_" + Wird.dayKey(System.currentTimeMillis())

        fun count(c: Context): Int = Prefs.sp(c).getInt(key(c), 0)

        fun bump(c: Context) {
            // This is a read-then-write: it stores one more than the value count() returned just
            // before.
            Prefs.sp(c).edit().putInt(key(c), count(c) + 1).apply()
            // short vibration to confirm the tap
            try { (c.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                .takeIf { it.hasVibrator() }?.vibrate(18) } catch (_: Exception) {}
        }

        fun views(c: Context, id: Int = 0): RemoteViews {
            WCommon.palette(c)
            // id 0 is the default argument, used when no widget id is given, and it falls back to
            // a fixed 110 by 110 size.
            val size = if (id == 0) Pair(110, 110) else WCommon.size(c, id)
            val dp = size.first; val ph = size.second
            val v = RemoteViews(c.packageName, R.layout.widget_counter)
            v.setImageViewBitmap(R.id.cw_bg, WSkin.disc(c, dp, ph, Ui.PANEL, Ui.INK, Ui.GOLD))
            v.setTextColor(R.id.cw_label, Ui.GOLD)
            v.setTextColor(R.id.cw_count, Ui.ONGOLD)
            v.setTextColor(R.id.cw_hint, Ui.SUB)
            v.setTextViewText(R.id.cw_count, count(c).toString())
            v.setTextViewTextSize(R.id.cw_count, TypedValue.COMPLEX_UNIT_SP, 30f)
            v.setTextViewText(R.id.cw_hint, "")
            // Every instance uses request code 12 with the same intent, so a tap on any of them
            // increments the one shared counter.
            v.setOnClickPendingIntent(R.id.cw_root,
                PendingIntent.getBroadcast(c, 12, Intent(c, CounterWidget::class.java).setAction(ACTION_TAP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            v.setImageViewBitmap(R.id.w_open_icon, WSkin.icon(c, 1, Ui.SUB, 13))
            v.setTextColor(R.id.w_open_label, Ui.SUB)
            v.setOnClickPendingIntent(R.id.w_open, WCommon.open(c, TasbihActivity::class.java, 23))
            return v
        }

        fun updateAll(c: Context) {
            // Called after each tap so that every placed widget redraws with the new count.
            WCommon.repaint(c, CounterWidget::class.java) { views(c, it) }
        }
    }
}
