/*
 * The home screen: a frame that shows one page at a time and a nav bar of icon tiles under it.
 * Pages are home, adhkar, Quran index, prayer times, khatma, bookmarks and settings; the "tab"
 * extra picks the page to open on (1 adhkar, 3 prayer times). refresh rebuilds the home, prayer
 * and settings pages from storage, so every handler that changes a setting calls it afterwards.
 * On first run the theme picker opens instead, and continues here once a theme is chosen.
 */
package com.calnovio.sallialayh

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.Toast
import java.util.Calendar
import kotlin.jvm.internal.Ref

class MainActivity : Activity() {
    companion object {
        /**
         * Request code for the document picker opened by pickBackup; onActivityResult ignores any
         * result that does not carry it.
         */
        private const val REQ_BACKUP = 41
        /**
         * Tab indexes must match the position of the khatma and bookmarks views in the pages list
         * built in onCreate: 0 home, 1 adhkar, 2 surah index, 3 prayer times, 4 khatma, 5
         * bookmarks, 6 settings.
         */
        private const val TAB_KHATMA = 4
        private const val TAB_BOOKMARKS = 5

        /** Shows page [index] of [items] in [frame] and marks the tapped tile in [container]. */
        fun handleTabClick(index: Int, activity: MainActivity, frame: FrameLayout, items: List<*>, container: LinearLayout, bookmarks: BookmarksView, khatma: KhatmaView, view: View) {
            // Recording the tab lets refresh re-render the khatma or bookmarks list only while
            // that page is the one on screen.
            activity.tab = index
            frame.removeAllViews()
            frame.addView(items[index] as View)
            // Every tile except the tapped one is dimmed to 0.45 alpha, so exactly one tile stays
            // at full strength after any tap.
            for (i in 0 until container.childCount) container.getChildAt(i).alpha = if (container.getChildAt(i) == view) 1f else 0.45f
            // Both lists are kept in storage only, so they are redrawn each time they are shown.
            if (index == TAB_KHATMA) khatma.render()
            if (index == TAB_BOOKMARKS) bookmarks.render()
        }

        /** Turns the after-prayer question into the "later" card for [due]. */
        fun afterPrayerCardLate(card: LinearLayout, activity: MainActivity, due: AfterPrayer.Due) {
            // The card is emptied in place, so the question and its two buttons are replaced by
            // the reminder text without rebuilding the home page.
            card.removeAllViews()
            card.addView(Ui.text(activity, "لما تصلي ${due.prayer}، أذكار ما بعد الصلاة مستنياك", 16f, Ui.TX, bold = true, wrap = true))
            card.addView(activity.buttons("افتح الأذكار" to AfterPrayerLateOpen(activity, due), "تمام" to AfterPrayerLateRefresh(activity, due)))
        }
    }

    /**
     * Internal so the companion's handleTabClick can write it; starts at 0 until show clicks a
     * tile.
     */
    internal var tab = 0
    private lateinit var frame: FrameLayout
    private lateinit var nav: LinearLayout
    private lateinit var pages: List<View>
    private lateinit var bookmarks: BookmarksView
    private lateinit var khatma: KhatmaView
    /**
     * The lazy columns are created once and wrapped in scroll views inside pages, so buildHome,
     * buildPrayer and refresh clear and refill these same instances rather than replacing views.
     */
    private val home by lazy { column() }
    private val prayer by lazy { column() }
    private val settings by lazy { column() }
    /**
     * Kept so useGpsFinish can unregister the listener once the first fix has been taken.
     */
    internal var gpsListener: GpsListener? = null

    private fun dpToPx(v: Int) = Ui.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These two calls come before the first-run check, so they also run on the launch that
        // only redirects to the theme picker.
        Crash.install(this)
        Remote.load(this)
        if (!Prefs.themeChosen(this)) {
            // The flag is saved before the picker starts, so the picker opens on the first launch
            // only, whether or not a theme is then picked.
            Prefs.setThemeChosen(this, true)
            startActivity(Intent(this, ThemePickActivity::class.java).putExtra("first", true))
            // Returning here leaves frame and the other lateinit fields unset, which is why
            // onResume checks frame before touching them.
            finish(); return
        }
        Ui.apply(this)
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // POST_NOTIFICATIONS is a runtime permission from API 33; request code 1 is not acted on
        // in onRequestPermissionsResult, which handles only code 2.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)

        frame = FrameLayout(this)
        nav = LinearLayout(this).apply { gravity = Gravity.CENTER; setPadding(0, dpToPx(6), 0, dpToPx(6)) }
        bookmarks = BookmarksView(this) { p -> QuranActivity.open(this, p) }
        khatma = KhatmaView(this)
        // The order of this list fixes the tab indexes used by the "tab" extra and the TAB_
        // constants; a surah tap opens the reader at that surah's first page.
        pages = listOf(scroll(home), AdhkarView(this), SurahListView(this) { n -> QuranActivity.open(this, SurahData.startPage(n)) },
            scroll(prayer), khatma, bookmarks, scroll(settings))
        // One glyph kind per page, in page order; withIndex supplies the tab index i each tile is
        // bound to.
        for ((i, kind) in listOf(0, 1, 2, 3, 16, 5, 21).withIndex()) {
            nav.addView(Glyphs.tile(this, kind, 44, Ui.GOLD).apply {
                (layoutParams as LinearLayout.LayoutParams).marginStart = dpToPx(4)
                setOnClickListener(TabClickListener(i, this@MainActivity, frame, pages, nav, bookmarks, khatma))
            })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Zero height with weight 1 lets the frame take all space the nav bar leaves.
            addView(frame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(nav, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })
        // Pages are filled before show so the first tab displayed already has content; show clicks
        // the tile, which runs the same path as a user tap.
        refresh()
        show(intent.getIntExtra("tab", 0))

        Push.start(this)
        Remote.autoPull(this)
        Crash.offerSend(this)
        Update.check(this)
        Update.schedule(this)
        AfterPrayer.syncBell(this)
        Occasions.syncBell(this)
        val app = applicationContext
        // The scheduling runs on a plain thread with the application context; a single try wraps
        // all steps, so an exception in one skips every step after it, e.g. a failure in
        // PrayerTimes.refreshAndSchedule also skips the adhkar, Friday, wird and reminder
        // scheduling.
        Thread {
            try {
                PrayerTimes.refreshAndSchedule(app); Adhan.refreshAndSchedule(app)
                AdhkarRemind.scheduleAll(app)
                if (Prefs.fridayOn(app)) Friday.schedule(app)
                if (Wird.on(app)) Wird.schedule(app)
                if (Prefs.enabled(app)) Reminder.schedule(app)
            } catch (_: Exception) {}
        }.start()
        // Nudges are scheduled on their own thread, so they do not depend on the block above
        // succeeding.
        rescheduleNudges(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only an intent that carries "tab" switches the page; any other new intent leaves the
        // current page as it is.
        if (intent.hasExtra("tab")) show(intent.getIntExtra("tab", 0))
    }

    override fun onResume() {
        super.onResume()
        // A theme chosen from the settings page shows once the screen is built again in it.
        if (::frame.isInitialized) { if (Prefs.theme(this) != Ui.theme) recreate() else refresh() }
    }

    /**
     * The index is clamped to the pages, so a "tab" of 9 opens settings (6) and -1 opens home (0).
     */
    private fun show(i: Int) = nav.getChildAt(i.coerceIn(0, pages.size - 1)).performClick()

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12)) }
    private fun scroll(v: View) = ScrollView(this).apply { addView(v) }

    internal fun buttons(vararg b: Pair<String, () -> Unit>) = LinearLayout(this).apply {
        setPadding(0, dpToPx(8), 0, 0)
        // Each pill gets zero width and weight 1, so two or three buttons split the row equally,
        // with 6dp between them.
        for ((label, f) in b) addView(Ui.pill(this@MainActivity, label, Ui.GOLD, Ui.ONGOLD, 40, 14f, f).apply {
            layoutParams = LinearLayout.LayoutParams(0, dpToPx(40), 1f).apply { marginEnd = dpToPx(6) }
        })
    }

    /** Rebuilds every page whose content comes from storage. */
    fun refresh() {
        // Settings is emptied here because SettingsTab.build only appends; khatma and bookmarks
        // are skipped unless visible since handleTabClick renders them each time they are shown.
        buildHome()
        buildPrayer()
        settings.removeAllViews()
        SettingsTab.build(this, settings)
        if (tab == TAB_KHATMA) khatma.render()
        if (tab == TAB_BOOKMARKS) bookmarks.render()
    }

    private fun buildHome() {
        val now = System.currentTimeMillis()
        home.removeAllViews()
        Hijri.offset(this)
        home.addView(Ui.text(this, Habit.greeting(now), 28f, Ui.TITLE, display = true))
        home.addView(Ui.text(this, Hijri.label(Hijri.of(now)), 14f, Ui.SUB))
        // nextPrayer gives a key into PrayerTimes.names, the prayer's clock time and its instant;
        // the time left is that instant minus now, and nothing is shown when it returns null.
        PrayerTimes.nextPrayer(this, now)?.let { home.addView(Ui.text(this, "${PrayerTimes.names[it.first]} ${PrayerTimes.clockOf(it.second)} · ${PrayerTimes.leftText(it.third - now)}", 15f, Ui.GOLD, bold = true)) }
        Hijri.nextMajor(now)?.let { home.addView(Ui.text(this, "${it.first.name} ${Hijri.inDays(it.second)}", 13f, Ui.SUB)) }
        for (o in Occasions.today(this)) home.addView(Ui.text(this, o, 14f, Ui.GOLD))
        val unread = Inbox.unread(this)
        // The bell chip appears only with unread items, so inbox is reached only when there is
        // something to show.
        if (unread > 0) home.addView(Ui.chip(this, "🔔 ${Ui.ar(unread)}").apply { setOnClickListener { inbox() } })

        // The question card appears only for a due prayer not yet answered; once answered it
        // disappears on the next rebuild.
        AfterPrayer.lastDue(this)?.takeIf { !AfterPrayer.answered(this, it.prayer) }?.let { due ->
            val card = Ui.card(this)
            card.addView(Ui.text(this, "هل صليت ${due.prayer}؟", 18f, Ui.TX, head = true))
            // The card itself is passed to the "not yet" handler so it can be turned into the
            // later card in place.
            card.addView(buttons("صليت" to AfterPrayerQuestionOpen(this, due), "لسه" to AfterPrayerQuestionLate(card, this, due)))
            home.addView(card)
        }

        home.addView(TodayCard(this, TodayTaskHandler(this)).apply { build() })

        // The verse is chosen by local day of the year modulo the verse count, e.g. day 150 with
        // 100 verses gives index 50; onTask uses the same formula so its "ayah" task opens the
        // verse shown here.
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val v = VerseData.verses[day % VerseData.verses.size]
        home.addView(Ui.card(this).apply {
            addView(Ui.text(this@MainActivity, "آية اليوم", 14f, Ui.SUB, bold = true))
            addView(Ui.text(this@MainActivity, "\ufd3f ${v.text} \ufd3e", 20f, Ui.TX, quran = true, wrap = true))
            addView(Ui.text(this@MainActivity, v.ref, 12f, Ui.MUTED))
            addView(buttons("مشاركة" to VerseShareText(this@MainActivity, v), "صورة" to VerseShareImage(this@MainActivity, v), "المصحف" to VerseOpenQuran(this@MainActivity, v)))
        })
        // AdhkarData.today counts whole 86,400,000 ms days from the epoch, so the dhikr of the day
        // changes at UTC midnight while the verse above changes at local midnight.
        val dk = AdhkarData.today(now)
        home.addView(Ui.card(this).apply {
            addView(Ui.text(this@MainActivity, "ذكر اليوم", 14f, Ui.SUB, bold = true))
            addView(Ui.text(this@MainActivity, dk.text, 18f, Ui.TX, arabic = true, wrap = true))
            if (dk.note.isNotEmpty()) addView(Ui.text(this@MainActivity, dk.note, 12f, Ui.MUTED))
            addView(buttons("مشاركة" to DhikrShareText(this@MainActivity, dk), "صورة" to DhikrShareImage(this@MainActivity, dk)))
        })
        home.addView(buttons("القبلة" to OpenQibla(this), "السبحة" to OpenTasbih(this)))
        home.addView(buttons("المكتبة" to { startActivity(Intent(this, BooksActivity::class.java)) },
            "يومياتك" to { startActivity(Intent(this, DailyActivity::class.java)) },
            "التقويم" to { startActivity(Intent(this, HijriActivity::class.java)) }))
        home.addView(Ui.text(this, Daily.summary(this, now), 13f, Ui.SUB).apply { setPadding(0, dpToPx(10), 0, 0) })
    }

    private fun inbox() {
        val items = Inbox.list(this).joinToString("\n\n") { "${it.title}\n${it.text}" }
        // Items are marked seen before the dialog, and refresh then rebuilds home so the bell chip
        // is gone behind the dialog.
        Inbox.markSeen(this)
        AlertDialog.Builder(this).setMessage(items).setPositiveButton("تمام", null).show()
        refresh()
    }

    private fun buildPrayer() {
        prayer.removeAllViews()
        prayer.addView(Ui.text(this, "مواقيت الصلاة", 26f, Ui.TITLE, display = true))
        // An empty saved place shows the "no location" label instead.
        prayer.addView(Ui.text(this, Prefs.place(this).ifEmpty { "لم يحدَّد الموقع" }, 14f, Ui.SUB))
        prayer.addView(Ui.text(this, PrayerTimes.methodName(Prefs.methodChosen(this)), 12f, Ui.MUTED))
        prayer.addView(Switch(this).apply {
            text = "تنبيهات الصلاة"; setTextColor(Ui.TX); isChecked = Prefs.prayerOn(this@MainActivity)
            setOnCheckedChangeListener { _, on -> PrayerToggleHandler(this@MainActivity)(on) }
        })
        val day = Calendar.getInstance()
        val times = PrayerTimes.timesFor(this, day)
        // The times card is left out when no times can be produced; a prayer missing from the map
        // shows a dash.
        if (times != null) {
            val card = Ui.card(this)
            for ((k, name) in PrayerTimes.names) card.addView(LinearLayout(this).apply {
                addView(Ui.text(this@MainActivity, name, 17f, Ui.TX).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
                addView(Ui.text(this@MainActivity, times[k]?.let { PrayerTimes.clockOf(it) } ?: "—", 17f, Ui.GOLD, bold = true))
            })
            // The note marks times that were not served from the cache for that day.
            if (!PrayerTimes.fromCache(this, day)) card.addView(Ui.text(this, "محسوبة على الجهاز", 12f, Ui.MUTED))
            prayer.addView(card)
        }
        prayer.addView(buttons("موقعي" to { useGps() }, "اختر مدينة" to { pickCity() }))
    }

    private fun pickCity() {
        AlertDialog.Builder(this).setItems(PrayerTimes.cities.map { it.name }.toTypedArray()) { _, i ->
            val city = PrayerTimes.cities[i]
            Prefs.setLocMode(this, "city")
            // The city's own calculation method is saved with its coordinates; reTimes then
            // reschedules and refreshes the screen.
            Prefs.setPlace(this, city.lat, city.lon, city.name, city.method)
            SettingsTab.reTimes(this)
        }.show()
    }

    /** Asks for one fix; GpsListener hands it to useGpsFinish. */
    @Suppress("DEPRECATION")
    private fun useGps() {
        // On API 23 and later without fine location, permissions are requested and the method
        // returns; onRequestPermissionsResult calls it again when the first result, fine location,
        // is granted.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 2)
            return
        }
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // One shared BooleanRef is the flag useGpsFinish sets, so only the first fix is used even
        // though the listener is registered with several providers.
        val listener = GpsListener(Ref.BooleanRef(), this, Location("gps"), manager)
        gpsListener = listener
        try {
            // Every enabled provider is asked with no minimum time or distance; with none enabled
            // the loop registers nothing and no fix arrives, though the toast still shows.
            for (p in manager.getProviders(true)) manager.requestLocationUpdates(p, 0L, 0f, listener)
            Toast.makeText(this, "بنحدد موقعك…", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) { Toast.makeText(this, "مش قادرين نوصل للموقع", Toast.LENGTH_SHORT).show() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only request code 2, the location request, is handled; other results are dropped.
        if (requestCode == 2 && grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED) useGps()
    }

    fun onTask(k: String) {
        when (k) {
            "wird" -> WirdToday.portion(this).let { QuranActivity.open(this, it.nextPage(this) ?: it.from) }
            "adhkar" -> startActivity(Intent(this, AdhkarActivity::class.java))
            "ayah" -> VerseOpenQuran(this, VerseData.verses[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % VerseData.verses.size])()
        }
    }

    fun onPrayerToggle(checked: Boolean) {
        Prefs.setPrayerOn(this, checked)
        // With no saved latitude a GPS fix is requested; reTimes runs now with the old place and
        // runs again from useGpsFinish once the fix arrives.
        if (checked && Prefs.lat(this) == null) useGps()
        SettingsTab.reTimes(this)
    }

    fun pickBackup() {
        // Any MIME type is accepted; Backup.restore decides in onActivityResult whether the file
        // is a backup.
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_BACKUP)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQ_BACKUP || resultCode != RESULT_OK || uri == null) return
        // A read failure or a null stream gives null text, which becomes -1 and the "not a backup"
        // message, as does a negative result from Backup.restore; otherwise the toast shows how
        // many entries were added.
        val text = try { contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } } catch (_: Exception) { null }
        val n = text?.let { Backup.restore(this, it) } ?: -1
        Toast.makeText(this, if (n < 0) "الملف ده مش نسخة احتياطية" else "اتضاف ${Ui.ar(n)}", Toast.LENGTH_LONG).show()
        refresh()
    }

    fun sendFeedback() {
        // If no app handles the mailto intent, the address itself is shown in a toast.
        try { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Feedback.EMAIL)).putExtra(Intent.EXTRA_SUBJECT, "صلِّ عليه")) }
        catch (_: Exception) { Toast.makeText(this, Feedback.EMAIL, Toast.LENGTH_LONG).show() }
    }
}

/** Reschedules the nudges off the main thread; failures are ignored. */
internal fun rescheduleNudges(activity: MainActivity) {
    val app = activity.applicationContext
    // Only the application context is captured, so the thread holds no reference to the activity.
    Thread { try { Nudges.refreshAndSchedule(app) } catch (_: Exception) {} }.start()
}

/** Takes the first fix only: stops updates, saves the place and reschedules the prayer times. */
internal fun useGpsFinish(done: Ref.BooleanRef, activity: MainActivity, location: Location, manager: LocationManager, l: Location) {
    // Later fixes from other providers return here once the first has been taken.
    if (done.element) return
    done.element = true
    // Removing the one listener stops updates from every provider it was registered with.
    activity.gpsListener?.let { manager.removeUpdates(it) }
    // The fix is copied into the Location object held with the listener, and the saved place is
    // read from that copy.
    location.set(l)
    Prefs.setLocMode(activity, "gps")
    // The saved place gets a fixed label and a calculation method picked from the coordinates.
    Prefs.setPlace(activity, location.latitude, location.longitude, "موقعي", PrayerTimes.methodFor(location.latitude, location.longitude))
    SettingsTab.reTimes(activity)
}
