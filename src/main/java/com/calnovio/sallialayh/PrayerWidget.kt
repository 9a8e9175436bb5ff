/*
 * Draws the home-screen prayer widget and keeps it current. views builds each instance's
 * RemoteViews from PrayerTimes' map for today and its next prayer, with a skinned background sized
 * to the instance. Each onUpdate and each ACTION_REFRESH broadcast repaints all instances and
 * starts fetchThenUpdate, which fills the cache on a background thread and repaints again. Each
 * also arms one inexact RTC alarm through scheduleRefresh, which later sends ACTION_REFRESH back
 * to this provider, so the cycle repeats. onDisabled cancels that alarm.
 */
package com.calnovio.sallialayh

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.util.Calendar

/** Prayer widget: skinned panel with the next prayer and today's times; tap opens the app. */
class PrayerWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Paints right away from whatever is already cached, so the widget never waits on the
        // background fetch.
        for (id in ids) mgr.updateAppWidget(id, views(context, System.currentTimeMillis(), id))
        fetchThenUpdate(context) // tops up the today cache off-main on every tick
        scheduleRefresh(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass still dispatches the standard widget actions to onUpdate and onDisabled.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) {
            updateAll(context)
            fetchThenUpdate(context)
            scheduleRefresh(context)
        }
    }

    override fun onDisabled(context: Context) {
        // Builds the same PendingIntent that scheduleRefresh armed, so the cancel matches that
        // alarm.
        try {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(refreshIntent(context))
        } catch (_: Exception) {}
    }

    companion object {
        const val ACTION_REFRESH = "com.calnovio.sallialayh.WIDGET_REFRESH"

        /**
         * Maps PrayerTimes keys to the id suffixes used by res. The iteration order gives the slot
         * index passed to the panel; Sunrise has no entry, so it gets no row and its index is -1.
         */
        private val ids = mapOf(
            "Fajr" to "fajr", "Dhuhr" to "dhuhr", "Asr" to "asr", "Maghrib" to "maghrib", "Isha" to "isha",
        )

        /**
         * Resolves ids by name, such as pw_n_fajr or pw_t_asr; getIdentifier returns 0 when no
         * such id exists.
         */
        private fun res(c: Context, kind: String, key: String): Int =
            c.resources.getIdentifier("pw_${kind}_$key", "id", c.packageName)

        /**
         * Request code 9 and the fixed action make this one reusable PendingIntent, so each new
         * alarm set with it replaces the previous one.
         */
        private fun refreshIntent(c: Context): PendingIntent = PendingIntent.getBroadcast(
            c, 9, Intent(c, PrayerWidget::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        /**
         * now is passed in so every time-based value in one paint uses the same instant. An id of
         * 0 means there is no placed instance, so a default 250×110 size is used.
         */
        fun views(c: Context, now: Long = System.currentTimeMillis(), id: Int = 0): RemoteViews {
            WCommon.palette(c)
            val (w, h) = if (id != 0) WCommon.size(c, id) else 250 to 110
            val rv = RemoteViews(c.packageName, R.layout.widget_prayer)

            // Request codes 10 and 25 keep the two tap intents as distinct PendingIntents,
            // although both open tab 3.
            val tap = PendingIntent.getActivity(
                c, 10,
                Intent(c, MainActivity::class.java).putExtra("tab", 3),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            rv.setOnClickPendingIntent(R.id.pw_root, tap)
            rv.setImageViewBitmap(R.id.w_open_icon, WSkin.icon(c, 3, Ui.ACCENT, 13))
            rv.setTextColor(R.id.w_open_label, Ui.ACCENT)
            rv.setOnClickPendingIntent(R.id.w_open, PendingIntent.getActivity(
                c, 25, Intent(c, MainActivity::class.java).putExtra("tab", 3),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            rv.setTextColor(R.id.pw_place, Ui.ACCENT)
            rv.setTextColor(R.id.pw_big, Ui.TX)
            rv.setTextColor(R.id.pw_time, Ui.GOLD)
            rv.setTextColor(R.id.pw_left, Ui.SUB)

            val place = Prefs.place(c)
            rv.setTextViewText(R.id.pw_place,
                if (place.isNotEmpty()) "الصلاة القادمة · $place" else "مواقيت الصلاة")

            // Both lookups swallow exceptions, so any failure falls through to the placeholder
            // branch instead of breaking the paint.
            val map = try { PrayerTimes.timesFor(c, Calendar.getInstance().apply { timeInMillis = now }) }
                      catch (_: Exception) { null }
            val next = try { PrayerTimes.nextPrayer(c, now) } catch (_: Exception) { null }

            if (map != null && next != null) {
                // next.first is the prayer key, next.second is what clockOf formats, and
                // next.third is the epoch time in milliseconds. indexOf yields 0 to 4 for the five
                // listed prayers and -1 otherwise.
                val sel = ids.keys.indexOf(next.first)
                rv.setImageViewBitmap(R.id.pw_bg, WSkin.prayerPanel(c, w, h,
                    Ui.PANEL, Ui.INK, Ui.PAPER2, Ui.GOLD, sel, radiusDp = 26f))
                rv.setViewVisibility(R.id.pw_row, View.VISIBLE)
                rv.setTextViewTextSize(R.id.pw_big, TypedValue.COMPLEX_UNIT_SP, 26f)
                rv.setTextViewText(R.id.pw_big, PrayerTimes.names[next.first] ?: next.first)
                rv.setTextViewText(R.id.pw_time, PrayerTimes.clockOf(next.second))
                rv.setViewVisibility(R.id.pw_left, View.VISIBLE)
                rv.setTextViewText(R.id.pw_left, PrayerTimes.leftText(next.third - now))
                for ((k, s) in ids) {
                    // A prayer missing from the map keeps its layout text and colors.
                    val t = map[k] ?: continue
                    rv.setTextViewText(res(c, "n", s), PrayerTimes.names[k] ?: k)
                    rv.setTextViewText(res(c, "t", s), PrayerTimes.clockOf(t))
                    // A row is lit only when it is the next prayer and that prayer falls on
                    // today's day of year. A next prayer on a following day lights no row.
                    val cur = k == next.first && Calendar.getInstance().apply {
                        timeInMillis = next.third
                    }.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().apply {
                        timeInMillis = now
                    }.get(Calendar.DAY_OF_YEAR)
                    rv.setTextColor(res(c, "n", s), if (cur) Ui.ONGOLD else Ui.SUB)
                    rv.setTextColor(res(c, "t", s), if (cur) Ui.ONGOLD else Ui.TX)
                }
            } else {
                // The placeholder passes -1 so no slot is highlighted, hides the countdown and the
                // row, and shrinks the font so the prompt fits.
                rv.setImageViewBitmap(R.id.pw_bg, WSkin.prayerPanel(c, w, h,
                    Ui.PANEL, Ui.INK, Ui.PAPER2, Ui.GOLD, -1, radiusDp = 26f))
                rv.setTextViewText(R.id.pw_left, "")
                rv.setViewVisibility(R.id.pw_left, View.GONE)
                rv.setTextViewText(R.id.pw_time, "")
                rv.setTextViewTextSize(R.id.pw_big, TypedValue.COMPLEX_UNIT_SP, 15f)
                rv.setTextViewText(R.id.pw_big, "افتح التطبيق وفعّل المواقيت")
                rv.setViewVisibility(R.id.pw_row, View.GONE)
            }
            return rv
        }

        /**
         * Repaints every placed instance with a fresh now. Failures are swallowed, so callers on
         * any thread never see an exception.
         */
        fun updateAll(c: Context) {
            try {
                val mgr = AppWidgetManager.getInstance(c)
                val ids = mgr.getAppWidgetIds(ComponentName(c, PrayerWidget::class.java))
                for (id in ids) mgr.updateAppWidget(id, views(c, System.currentTimeMillis(), id))
            } catch (_: Exception) {}
        }

        /**
         * Any lookup failure counts as no widget, which turns off both fetching and scheduling.
         */
        private fun hasWidget(c: Context): Boolean = try {
            AppWidgetManager.getInstance(c).getAppWidgetIds(ComponentName(c, PrayerWidget::class.java))
                .isNotEmpty()
        } catch (_: Exception) { false }

        /** Tops up today's cache off the main thread, then repaints. */
        fun fetchThenUpdate(c: Context) {
            val app = c.applicationContext
            // Nothing starts when no widget is placed or when Prefs.lat is null.
            if (!hasWidget(app) || Prefs.lat(app) == null) return
            // ensureCache runs on a plain thread, and the repaint follows even if it throws.
            Thread {
                try { PrayerTimes.ensureCache(app) } catch (_: Exception) {}
                updateAll(app)
            }.start()
        }

        fun scheduleRefresh(c: Context) {
            try {
                if (!hasWidget(c)) return
                val now = System.currentTimeMillis()
                val next = PrayerTimes.nextPrayer(c, now)
                // Wakes at the earlier of 15 minutes from now and one minute after the next
                // prayer. For example, a prayer 5 minutes away gives now + 6 min, while one 2
                // hours away gives now + 15 min.
                val at = minOf(
                    now + 15 * 60_000L,                         // safety tick
                    next?.third?.plus(60_000) ?: Long.MAX_VALUE, // just after the prayer
                )
                val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // RTC does not wake the device, so a refresh can wait until the device next wakes.
                // The floor keeps the alarm at least one minute ahead, even when the next prayer
                // time is already past.
                am.set(AlarmManager.RTC, at.coerceAtLeast(now + 60_000), refreshIntent(c))
            } catch (_: Exception) {}
        }
    }
}
