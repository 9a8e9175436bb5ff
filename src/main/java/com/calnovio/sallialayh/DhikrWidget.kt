/*
 * Renders the home-screen widget showing today's dhikr from AdhkarData, drawn on a bitmap card
 * sized to the widget. Taps on the widget open MainActivity. onUpdate and updateAll both build
 * each widget's RemoteViews through views, so system refreshes and app-triggered refreshes produce
 * the same layout. WCommon.palette runs before any Ui colour is read.
 */
package com.calnovio.sallialayh

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

/**
 * ويدجت ذكر اليوم؛ النقر عليه يفتح التطبيق.
 */
class DhikrWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) mgr.updateAppWidget(id, views(context, id))
    }

    companion object {
        fun views(c: Context, id: Int = 0): RemoteViews {
            WCommon.palette(c)
            // بدون معرّف ويدجت يُستخدم حجم افتراضي
            val (w, h) = if (id == 0) 250 to 110 else WCommon.size(c, id)

            // Any exception from AdhkarData.today is caught and a fixed text with an empty note is
            // shown instead, so this failure never stops the widget from rendering.
            val dhikr = try {
                AdhkarData.today()
            } catch (e: Exception) {
                Dhikr("\u0627\u0644\u0644\u064e\u0651\u0647\u064f\u0645\u064e\u0651 \u0635\u064e\u0644\u0650\u0651 \u0648\u064e\u0633\u064e\u0644\u0650\u0651\u0645\u0652 \u0648\u064e\u0628\u064e\u0627\u0631\u0650\u0643\u0652 \u0639\u064e\u0644\u064e\u0649\u0670 \u0633\u064e\u064a\u0650\u0651\u062f\u0650\u0646\u064e\u0627 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064d")
            }

            val rv = RemoteViews(c.packageName, R.layout.widget_dhikr)
            rv.setImageViewBitmap(
                R.id.w_bg,
                WSkin.card(
                    c, w, h, Ui.PAPER, Ui.INK, 20f, 78f, 2.5f
                )
            )
            rv.setTextColor(R.id.w_title, Ui.ACCENT)
            rv.setTextColor(R.id.w_text, Ui.TX)
            rv.setTextColor(R.id.w_note, Ui.SUB)
            rv.setTextViewText(R.id.w_text, dhikr.text)
            rv.setTextViewText(R.id.w_note, dhikr.note)

            // أيقونة وزر فتح التطبيق
            rv.setImageViewBitmap(R.id.w_open_icon, WSkin.icon(c, 0, Ui.ACCENT, 13))
            rv.setTextColor(R.id.w_open_label, Ui.ACCENT)

            rv.setOnClickPendingIntent(R.id.w_open, WCommon.open(c, MainActivity::class.java, 21))
            // Both the open button and the whole widget root launch MainActivity, each with its
            // own number passed to WCommon.open.
            rv.setOnClickPendingIntent(R.id.w_root, WCommon.open(c, MainActivity::class.java, 8))
            return rv
        }

        /**
         * repaint calls views once for each widget id it is given.
         */
        fun updateAll(c: Context) = WCommon.repaint(c, DhikrWidget::class.java) { id -> views(c, id) }
    }
}
