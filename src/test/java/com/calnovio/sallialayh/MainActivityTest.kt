/*
 * Robolectric tests that open MainActivity, usually on one tab through the "tab" extra, and drive
 * it the way a user would. find picks the first shown TextView containing a string, and click
 * climbs to its nearest clickable ancestor, taps it and idles the main looper. Each test then
 * checks saved Prefs or the intent of the next started activity. Tests that reach the network
 * point Update.URL_JSON at a local server from serveControl and poll with idleUntil, since that
 * work runs off the main thread and posts back. Most tests first mark the theme as chosen so
 * MainActivity opens its own screen instead of the theme picker.
 */
package com.calnovio.sallialayh

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so the application is fetched from Robolectric on every use rather than kept in a
     * field.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * With no saved state, MainActivity starts ThemePickActivity and finishes. The second launch,
     * made after a place is saved, must stay open.
     */
    @Test fun firstRunOpensThemePickerThenHome() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ThemePickActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        assertTrue(first.isFinishing)
        Prefs.setPlace(app, 30.0444, 31.2357, "القاهرة", 5)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(!home.isFinishing)
        // The shown line containing " · بعد " must begin with the name PrayerTimes.names gives for
        // the key nextPrayer returns for now. Any of the !! operators fails the test if no such
        // view or next prayer exists.
        assertTrue(find(home, " · بعد ")!!.text.startsWith(PrayerTimes.names[PrayerTimes.nextPrayer(app, System.currentTimeMillis())!!.first]!!))
    }

    @Test fun tabExtraOpensPrayerPage() {
        // Marks the theme as chosen so the launch is not redirected to the picker the way the
        // first test's launch is.
        Prefs.setThemeChosen(app, true)
        val a = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("tab", 3)).setup().get()
        assertEquals(3, a.tab)
        // The place is saved after the page is built and before the toggle runs, so the toggle
        // call is the first step to run with a place.
        Prefs.setPlace(app, 30.0444, 31.2357, "القاهرة", 5)
        a.onPrayerToggle(true)
        assertTrue(Prefs.prayerOn(app))
    }

    @Test fun taskOpensAdhkar() {
        Prefs.setThemeChosen(app, true)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.onTask("adhkar")
        assertEquals(AdhkarActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    /**
     * Phrase 0 gets target 2. Traced through tap: the first tap takes count from 0 to 1. The
     * second takes it from 1 to 2 and vibrates at the target. The third finds count 2 ≥ 2, moves
     * to index 1 with count 0, then adds one, leaving index 1 and count 1.
     */
    @Test fun tasbihMovesOnAtTarget() {
        Goals.setTasbihTarget(app, 0, 2)
        val t = Robolectric.buildActivity(TasbihActivity::class.java).setup().get()
        repeat(3) { t.tap() }
        assertEquals(1, t.index); assertEquals(1, t.count)
    }

    @Test fun afterPrayerCountsSteps() {
        val a = Robolectric.buildActivity(AfterPrayerActivity::class.java, Intent(app, AfterPrayerActivity::class.java).putExtra("prayer", "الظهر")).setup().get()
        // Takes the first active step that has a target, then taps the label reading zero out of
        // that target, formatted with Ui.arRaw as the screen shows it. One tap must store a count
        // of 1 under that prayer and that step's key.
        val s = AfterPrayer.active(app).first { it.target > 0 }
        click(a, "${Ui.arRaw(0)} / ${Ui.arRaw(s.target)}")
        assertEquals(1, AfterPrayer.count(app, "الظهر", s.key))
    }

    /**
     * Builds MainActivity on the given tab without marking the theme as chosen, so each caller
     * does that first.
     */
    private fun home(tab: Int) = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("tab", tab)).setup().get()

    @Test fun khatmaTabStartsAPlanAndResumesReading() {
        Prefs.setThemeChosen(app, true)
        val a = home(4)
        // Tapping the first view containing this text must start a plan. The same screen must then
        // show the on-plan line, and its resume button must open QuranActivity.
        click(a, "ختمة في")
        assertTrue(Khatma.active(app))
        assertNotNull(find(a, "ماشي على الخطة"))
        click(a, "أكمل القراءة")
        assertEquals(QuranActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun bookmarkOpensItsPage() {
        // Page 77 is bookmarked, so tab 5 lists it under the label SurahData.label gives for that
        // page. Tapping it must pass 77 as EXTRA_PAGE.
        Prefs.setThemeChosen(app, true); Prefs.toggleBookmark(app, 77)
        val a = home(5)
        click(a, "سورة ${SurahData.label(77)}")
        assertEquals(77, shadowOf(a).nextStartedActivity.getIntExtra(QuranActivity.EXTRA_PAGE, 0))
    }

    @Test fun settingsBackupSavesAndRestores() {
        Prefs.setThemeChosen(app, true); Prefs.toggleFav(app, "f1"); Prefs.toggleBookmark(app, 9)
        // Registers ShareProvider under its authority so the backup's content URI resolves inside
        // the test.
        Robolectric.setupContentProvider(ShareProvider::class.java, ShareProvider.AUTH)
        val a = home(6)
        click(a, "احفظ نسخة")
        // The started intent carries the share intent in its EXTRA_INTENT extra. The backup's URI
        // is that inner intent's EXTRA_STREAM.
        val uri = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Removes the favourites and bookmarks keys straight from the preferences, so the asserts
        // below pass only if the restore writes them back.
        Prefs.sp(app).edit().remove("favs").remove("bm").apply()
        click(a, "استرجع نسخة")
        // The restore starts another activity. Answering it with RESULT_OK and the saved URI hands
        // the backup back to MainActivity.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(setOf("f1"), Prefs.favs(app)); assertEquals(listOf(9), Prefs.bookmarks(app))
    }

    @Test fun surahListOpensTheSurahsFirstPage() {
        Prefs.setThemeChosen(app, true)
        val a = home(2)
        click(a, SurahData.name(18))
        assertEquals(SurahData.startPage(18), shadowOf(a).nextStartedActivity.getIntExtra(QuranActivity.EXTRA_PAGE, 0))
    }

    @Test fun surahSearchFindsAyahsByTheirWords() {
        Prefs.setThemeChosen(app, true)
        val a = home(2)
        // The empty box shows its hint once: the label, with the box's own hint unseen.
        val hint = "ابحث في القرآن"
        assertEquals(1, texts(a.window.decorView).count { it.isShown && (it.text.startsWith(hint) ||
            it.text.isEmpty() && it.hint?.startsWith(hint) == true && Color.alpha(it.currentHintTextColor) > 0) })
        // Types into the first shown EditText, then idles the main looper so work posted by the
        // text change runs before the results are looked up.
        texts(a.window.decorView).filterIsInstance<EditText>().first { it.isShown }.setText("كرسيه")
        shadowOf(Looper.getMainLooper()).idle()
        // Taps the first result whose text has the name of surah 2 followed by " • آية". It must
        // open at that surah's first page.
        click(a, "${SurahData.name(2)} • آية")
        assertEquals(SurahData.startPage(2), shadowOf(a).nextStartedActivity.getIntExtra(QuranActivity.EXTRA_PAGE, 0))
    }

    @Test fun newVersionDownloadsThenInstallsThroughTheFileProvider() {
        Prefs.setThemeChosen(app, true)
        var code = 1
        // The lambda runs on each request and reads code at that moment, so changing code later
        // changes what the next fetch gets. The url points back at this same server.
        val server = serveControl { """{"versionCode":$code,"versionName":"2 0","url":"${it}salli.apk","message":{"id":"m","title":"M","minVersionCode":1}}""" }
        try {
            val a = home(0)
            // Opening the home tab fetches the control file in the background. With versionCode 1,
            // the file's message, which has minVersionCode 1, must come up as a dialog titled M.
            idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
            assertEquals("M", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            // Dialogs are reset so the next wait sees only the new one. versionCode 999 must then
            // be offered through Update.check.
            code = 999; ShadowAlertDialog.reset(); Update.check(a)
            idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
            // Download request 0 must target the control file's url, which is the control URL with
            // its file name replaced by salli.apk.
            assertEquals(Update.URL_JSON.replace("control.json", "salli.apk"), request.uri.toString())
            request.status = DownloadManager.STATUS_SUCCESSFUL
            // Marks the download done and advances the main looper's clock half a second so
            // delayed follow-up work can run. The started intent must then carry a content URI
            // under the package's .updates authority, with versionName "2 0" appearing as "2-0" in
            // the file name.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertEquals("content://${app.packageName}.updates/downloads/salli-2-0.apk", shadowOf(a).nextStartedActivity.data.toString())
        } finally { server.stop(0) }
    }

    @Test fun startPullsTheControlFileWhoseBooksDownloadAndOpen() {
        Prefs.setThemeChosen(app, true); Remote.clear(app)
        // Every path other than control.json serves these bytes from the bundled quran.pdf asset,
        // so book r1 downloads a real PDF.
        val pdf = app.assets.open("quran.pdf").use { it.readBytes() }
        val server = serveControl(pdf) { """{"books":[{"id":"r1","title":"T","url":"${it}r1.pdf"},{"id":"r2","title":"U","url":"ftp://r2"}],"occasions":[{"name":"O","from":"2020-01-01"}],"colors":[{"bg":"oops"}]}""" }
        try {
            home(0)
            // Waits until Occasions has a stamp, which shows the control file was handled. Of the
            // two listed books, only r1, the one without an ftp url, may remain.
            idleUntil { Occasions.stamp(app) > 0 }
            assertEquals(listOf("r1"), Books.all.map { it.id })
            // Only a past date is saved, so the Hijri calendar gives what comes next;
            // a palette with a bad colour is refused, so the screens below still paint.
            assertTrue(Occasions.upcoming(app).isNotEmpty())
            Remote.load(app)
            val books = Robolectric.buildActivity(BooksActivity::class.java).setup().get()
            // Taps download and waits for the read button to appear. Tapping it must start an
            // activity whose "path" extra is r1's file from Books.file.
            click(books, "تحميل (")
            idleUntil { find(books, "اقرأ") != null }
            click(books, "اقرأ")
            assertEquals(Books.file(app, "r1").absolutePath, shadowOf(books).nextStartedActivity.getStringExtra("path"))
        } finally { server.stop(0); Remote.clear(app) }
    }

    @Test fun settingsTogglesScheduleReminders() {
        Prefs.setThemeChosen(app, true)
        // The controller is kept so the activity can be paused and resumed after the theme
        // changes.
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("tab", 6)).setup()
        val a = c.get()
        click(a, "تذكير يوم الجمعة"); click(a, "التذكير شغّال")
        assertTrue(Prefs.fridayOn(app)); assertTrue(Prefs.enabled(app))
        // The two switches together must leave at least two alarms scheduled.
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size >= 2)
        (find(a, "التاريخ الهجري")!!.parent as ViewGroup).getChildAt(2).performClick()
        // The click just above taps the third child of the parent row holding that label, and it
        // must leave hijri_off at 1.
        assertEquals(1, Prefs.sp(app).getInt("hijri_off", 0))
        click(a, "اختار شكل التطبيق")
        // The picker is built from the intent MainActivity started, and tapping the name of theme
        // 3 selects that theme.
        click(Robolectric.buildActivity(ThemePickActivity::class.java, shadowOf(a).nextStartedActivity).setup().get(), Ui.themes[3].name)
        // The activity is paused, resumed and idled before Ui.theme, a shared field, is read; it
        // must then be 3.
        c.pause().resume(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, Ui.theme)
    }
}
