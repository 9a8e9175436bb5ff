package com.calnovio.sallialayh

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun firstRunOpensThemePickerThenHome() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ThemePickActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        assertTrue(first.isFinishing)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(!home.isFinishing)
    }

    @Test fun tabExtraOpensPrayerPage() {
        Prefs2.setThemeChosen(app, true)
        val a = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("tab", 3)).setup().get()
        assertEquals(3, a.tab)
        Prefs2.setPlace(app, 30.0444, 31.2357, "القاهرة", 5)
        a.onPrayerToggle(true)
        assertTrue(Prefs2.prayerOn(app))
    }

    @Test fun taskOpensAdhkar() {
        Prefs2.setThemeChosen(app, true)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.onTask("adhkar")
        assertEquals(AdhkarActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun tasbihMovesOnAtTarget() {
        Goals.setTasbihTarget(app, 0, 2)
        val t = Robolectric.buildActivity(TasbihActivity::class.java).setup().get()
        repeat(3) { t.tap() }
        assertEquals(1, t.index); assertEquals(1, t.count)
    }

    @Test fun afterPrayerCountsSteps() {
        Robolectric.buildActivity(AfterPrayerActivity::class.java, Intent(app, AfterPrayerActivity::class.java).putExtra("prayer", "الظهر")).setup()
        AfterPrayer.bump(app, "الظهر", "istighfar")
        assertEquals(1, AfterPrayer.count(app, "الظهر", "istighfar"))
    }
}
