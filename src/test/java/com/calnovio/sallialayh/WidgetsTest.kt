/*
 * Robolectric tests that add each home-screen widget through the shadow AppWidgetManager, which
 * runs its update, then read the TextViews the widget rendered. Saved place and counter state go
 * through the application context, so a test's earlier writes shape what later widgets show.
 */
package com.calnovio.sallialayh

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Reads a rendered TextView's text; the non-null assertion fails the test if the layout lacks
     * that view id.
     */
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()

    @Test fun prayerWidgetShowsNextPrayerOnceAPlaceIsSet() {
        // Created before any place is saved, so the widget shows its setup prompt instead of a
        // prayer.
        val none = widgets.createWidget(PrayerWidget::class.java, R.layout.widget_prayer)
        assertEquals("افتح التطبيق وفعّل المواقيت", text(none, R.id.pw_big))
        Prefs.setPlace(app, 21.4225, 39.8262, "مكة", 4)
        // A second widget is needed because text is only rendered when the widget is created.
        val id = widgets.createWidget(PrayerWidget::class.java, R.layout.widget_prayer)
        assertTrue(text(id, R.id.pw_big) in PrayerTimes.names.values)
        assertEquals("الصلاة القادمة · مكة", text(id, R.id.pw_place))
    }

    @Test fun counterWidgetTapCountsSalawat() {
        val id = widgets.createWidget(CounterWidget::class.java, R.layout.widget_counter)
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.cw_root)!!.performClick()
        // Runs the pending click work on the main looper before the count is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, CounterWidget.count(app))
        assertEquals("1", text(id, R.id.cw_count))
    }

    @Test fun dhikrWidgetShowsTodaysDhikr() {
        val id = widgets.createWidget(DhikrWidget::class.java, R.layout.widget_dhikr)
        assertEquals(AdhkarData.today().text, text(id, R.id.w_text))
    }

    @Test fun wirdWidgetShowsPagesRead() {
        val id = widgets.createWidget(WirdWidget::class.java, R.layout.widget_wird)
        assertTrue(text(id, R.id.wd_line).startsWith("قرأت 0 من"))
    }
}
