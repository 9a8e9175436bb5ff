/*
 * Renders the home-screen widget for today's portion from WirdToday.portion and Wird.streak into
 * RemoteViews. onUpdate and updateAll both go through views. views draws the background card,
 * fills the text lines, paints ten progress segments and wires two click targets that open
 * QuranActivity at the portion's first page.
 */
package com.calnovio.sallialayh

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

/**
 * Home-screen widget — today's Quran portion: range, read/total,
 * streak, a ten-segment progress bar and a continue button.
 */
class WirdWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Builds views per id so each placed widget gets its own size.
        ids.forEach { id -> mgr.updateAppWidget(id, views(context, id)) }
    }

    companion object {
        private val SEG = intArrayOf(
            R.id.wd_s0, R.id.wd_s1, R.id.wd_s2, R.id.wd_s3, R.id.wd_s4,
            R.id.wd_s5, R.id.wd_s6, R.id.wd_s7, R.id.wd_s8, R.id.wd_s9
        )

        fun views(c: Context, widgetId: Int = 0): RemoteViews {
            // Runs before any Ui color below is read.
            WCommon.palette(c)
            // An id of 0 means no placed widget, so a fixed 250 by 110 size is used instead of
            // asking WCommon.
            val (w, h) = if (widgetId != 0) WCommon.size(c, widgetId) else 250 to 110
            // If the lookup fails, p becomes null. The line then shows a setup prompt, the sub
            // line is blank, no segments fill and both clicks open page 1.
            val p = try { WirdToday.portion(c) } catch (e: Exception) { null }

            val v = RemoteViews(c.packageName, R.layout.widget_wird)
            v.setImageViewBitmap(R.id.wd_bg, WSkin.card(c, w, h, Ui.PAPER, Ui.INK, 16f, strokeDp = 2.5f))

            v.setTextColor(R.id.wd_title, Ui.ACCENT)
            v.setTextColor(R.id.wd_line, Ui.TX)
            v.setTextColor(R.id.wd_sub, Ui.SUB)

            val read = p?.read ?: 0
            val total = p?.total ?: 0
            v.setTextViewText(R.id.wd_line, when {
                p == null -> "افتح التطبيق واظبط وردك"
                p.done -> "تمّ ورد النهاردة ✓"
                else -> "قرأت ${read} من ${total} صفحة"
            })
            // A failing streak lookup falls back to 0 so the widget still renders.
            val streak = try { Wird.streak(c) } catch (e: Exception) { 0 }
            v.setTextViewText(R.id.wd_sub,
                if (p == null) "" else
                    (if (p.khatma) "ختمتك · سلسلة $streak يوم"
                    else "وردك ${WirdToday.rangeText(p)} · سلسلة $streak يوم"))

            // Ten segments filled in proportion to read/total, rounded to
            // the nearest segment; the rest get a translucent track color.
            val filledSegs = if (total <= 0) 0
                else Math.round(read * 10f / total)
            // With 3 read out of 7, 30/7 is about 4.29, which rounds to 4 filled segments. A total
            // of 0 fills none instead of dividing. The track color keeps the RGB of SUB and
            // replaces its alpha with 0x44.
            SEG.forEachIndexed { i, id ->
                v.setInt(id, "setBackgroundColor",
                    (if (i < filledSegs) Ui.TEAL else (Ui.SUB and 0xFFFFFF) or 0x44000000))
            }

            // Open button tinted with the app accent.
            v.setImageViewBitmap(R.id.w_open_icon, WSkin.icon(c, 2, Ui.ACCENT, 13))
            v.setTextColor(R.id.w_open_label, Ui.ACCENT)
            // The button and the whole card open the same page, each with its own request code.
            v.setOnClickPendingIntent(R.id.w_open, WCommon.open(
                c, QuranActivity::class.java, requestCode = 24, key = QuranActivity.EXTRA_PAGE, value = p?.from ?: 1))
            v.setOnClickPendingIntent(R.id.wd_root, WCommon.open(
                c, QuranActivity::class.java, requestCode = 13, key = QuranActivity.EXTRA_PAGE, value = p?.from ?: 1))
            return v
        }

        /**
         * Repaints every placed instance through views and passes each widget id, so each instance
         * is sized on its own.
         */
        fun updateAll(c: Context) = WCommon.repaint(c, WirdWidget::class.java) { views(c, it) }
    }
}
