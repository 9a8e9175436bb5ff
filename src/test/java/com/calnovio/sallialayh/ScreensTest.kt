package com.calnovio.sallialayh

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun themePickerSavesTheTappedThemeAndGoesHome() {
        val a = Robolectric.buildActivity(ThemePickActivity::class.java, Intent(app, ThemePickActivity::class.java).putExtra("first", true)).setup().get()
        click(a, Ui.themes[2].name)
        assertEquals(2, Prefs2.theme(app))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun quranReaderWithoutItsPdfShowsRetry() {
        val a = Robolectric.buildActivity(QuranActivity::class.java).setup().get()
        assertNotNull(find(a, "تعذّر فتح المصحف"))
    }

    @Test fun booksOpenADownloadedBookInTheReader() {
        val b = Books.all.first()
        Books.file(app, b.id).writeBytes(ByteArray(60_000))
        val a = Robolectric.buildActivity(BooksActivity::class.java).setup().get()
        click(a, "اقرأ")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Books.file(app, b.id).absolutePath, i.getStringExtra("path"))
        assertEquals(PdfActivity::class.java.name, i.component?.className)
    }

    @Test fun hijriArrowsMoveAMonth() {
        val a = Robolectric.buildActivity(HijriActivity::class.java).setup().get()
        val now = Hijri.of(System.currentTimeMillis())
        click(a, "‹")
        assertNotNull(find(a, Hijri.months[(now.m + 1) % 12] + " "))
    }

    @Test fun dailyShowsHadithAndSunnahs() {
        val a = Robolectric.buildActivity(DailyActivity::class.java).setup().get()
        assertNotNull(find(a, "حديث اليوم"))
        assertNotNull(find(a, Daily.sunnahs.first().title))
    }

    @Test fun qiblaShowsBearingForSavedPlace() {
        Prefs2.setPlace(app, 30.0444, 31.2357, "القاهرة", 5)
        val a = Robolectric.buildActivity(QiblaActivity::class.java).setup().get()
        assertNotNull(find(a, "القبلة على ${Ui.ar(136)}°"))
    }

    @Test fun adhkarScreenListsSections() {
        val a = Robolectric.buildActivity(AdhkarActivity::class.java).setup().get()
        assertNotNull(find(a, AdhkarData.sections.first().title))
    }
}
