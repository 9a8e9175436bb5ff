/*
 * Robolectric tests that open one screen each, sometimes after saving a preference, and check the
 * text it shows or the state it saves. The PdfRenderer shadows in @Config let screens that use
 * PdfRenderer open a PDF file under Robolectric.
 */
package com.calnovio.sallialayh

import android.content.Intent
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun themePickerSavesTheTappedThemeAndGoesHome() {
        val a = Robolectric.buildActivity(ThemePickActivity::class.java, Intent(app, ThemePickActivity::class.java).putExtra("first", true)).setup().get()
        // Opened as a first run, tapping theme 2's name must save 2 and start MainActivity.
        click(a, Ui.themes[2].name)
        assertEquals(2, Prefs.theme(app))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun quranReaderOpensTheAskedPageAndCountsItForTheKhatma() {
        Khatma.start(app, 30)
        val a = Robolectric.buildActivity(QuranActivity::class.java, Intent(app, QuranActivity::class.java).putExtra(QuranActivity.EXTRA_PAGE, 50)).setup().get()
        assertNotNull(find(a, "صفحة ${Ui.ar(50)} من ${Ui.ar(Khatma.PAGES)}"))
        // The main looper's clock moves on three seconds before page 50 is checked as read for the
        // plan started above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(Khatma.isRead(app, 50))
    }

    @Test fun bookReaderTurnsPages() {
        val f = Books.file(app, "b")
        // Copies the bundled PDF to the path Books.file gives for id "b". The total shown after
        // tapping next is the page count ShadowPdfRenderer finds in that file, and it is expected
        // to equal Khatma.PAGES.
        app.assets.open("quran.pdf").use { ins -> f.outputStream().use { ins.copyTo(it) } }
        val a = Robolectric.buildActivity(PdfActivity::class.java, Intent(app, PdfActivity::class.java).putExtra("path", f.absolutePath)).setup().get()
        click(a, "التالية")
        assertNotNull(find(a, "${Ui.arRaw(2)} / ${Ui.arRaw(Khatma.PAGES)}"))
        f.delete()
        // Once the file is deleted, a reader opened on the same path must be finishing right after
        // setup.
        assertTrue(Robolectric.buildActivity(PdfActivity::class.java, Intent(app, PdfActivity::class.java).putExtra("path", f.absolutePath)).setup().get().isFinishing)
    }

    @Test fun hijriArrowsMoveAMonth() {
        val a = Robolectric.buildActivity(HijriActivity::class.java).setup().get()
        val now = Hijri.of(System.currentTimeMillis())
        click(a, "‹")
        // The expected index wraps past the last month: with now.m at 11 it is 0.
        assertNotNull(find(a, Hijri.months[(now.m + 1) % 12] + " "))
    }

    @Test fun dailyShowsHadithAndSunnahs() {
        val a = Robolectric.buildActivity(DailyActivity::class.java).setup().get()
        assertNotNull(find(a, "حديث اليوم"))
        assertNotNull(find(a, Daily.sunnahs.first().title))
    }

    @Test fun qiblaShowsBearingForSavedPlace() {
        Prefs.setPlace(app, 30.0444, 31.2357, "القاهرة", 5)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // Adds a rotation-vector sensor so the screen has one to listen to.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(rotation)
        val a = Robolectric.buildActivity(QiblaActivity::class.java).setup().get()
        assertNotNull(find(a, "القبلة على ${Ui.ar(136)}°"))
        // The phone points at magnetic north, which lies the place's declination east of true north.
        a.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(floatArrayOf(0f, 0f, 0f, 1f)).build())
        // The expected heading is the place's declination at altitude 0 for the current time, cut
        // to a whole number by toInt, so 4.7 would be shown as 4.
        val decl = GeomagneticField(30.0444f, 31.2357f, 0f, System.currentTimeMillis()).declination
        assertNotNull(find(a, "دلوقتي: ${Ui.ar(decl.toInt())}°"))
    }

    @Test fun adhkarScreenListsSections() {
        val a = Robolectric.buildActivity(AdhkarActivity::class.java).setup().get()
        assertNotNull(find(a, AdhkarData.sections.first().title))
    }
}
