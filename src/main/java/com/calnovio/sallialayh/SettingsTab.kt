/*
 * Builds the settings page of MainActivity into a column: switches, steppers, choices and action
 * buttons, each wired to the handler class that saves its value. Every value is read from storage
 * when build runs, so MainActivity.refresh simply builds the page again. reTimes reschedules
 * everything that hangs on prayer times after a place, method or offset change.
 */
package com.calnovio.sallialayh

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.Switch

object SettingsTab {
    /**
     * Reminder intervals in minutes; the dialog index from the interval choice maps straight into
     * this list.
     */
    private val intervals = listOf(5, 10, 15, 30, 60, 120, 180)

    /** Reschedules prayer alerts, adhan and nudges off the main thread, then refreshes the screen. */
    fun reTimes(activity: MainActivity) {
        val app = activity.applicationContext
        // Both schedulers share one try, so a failure in prayer times also skips the adhan; nudges
        // run separately and the screen refreshes at once, before either thread ends.
        Thread { try { PrayerTimes.refreshAndSchedule(app); Adhan.refreshAndSchedule(app) } catch (_: Exception) {} }.start()
        rescheduleNudges(activity)
        activity.refresh()
    }

    /**
     * Appends to box without clearing it; MainActivity.refresh empties the column first.
     */
    fun build(a: MainActivity, box: LinearLayout) {
        box.addView(Ui.text(a, "الإعدادات", 26f, Ui.TITLE, display = true))

        head(a, box, "الشكل")
        action(a, box, "اختار شكل التطبيق", OpenThemePickAction(a))
        toggle(a, box, "خلفية هادئة", Prefs.sp(a).getBoolean("calm", false), CalmToggle(a))

        head(a, box, "تذكير الصلاة على النبي ﷺ")
        toggle(a, box, "التذكير شغّال", Prefs.enabled(a)) { on -> if (on) Reminder.start(a) else Reminder.stop(a) }
        choice(a, box, "كل ${Ui.intervalLabel(Prefs.interval(a))}", intervals.map { Ui.intervalLabel(it) }) { i ->
            Prefs.setInterval(a, intervals[i]); if (Prefs.enabled(a)) Reminder.schedule(a); a.refresh()
        }
        toggle(a, box, "بصوت", Prefs.sound(a), SoundToggle(a))
        toggle(a, box, "وقت هادي بالليل", Prefs.quiet(a), QuietToggle(a))
        // The quiet-hours times are built only when quiet time is on, so they appear after the
        // page is next rebuilt.
        if (Prefs.quiet(a)) {
            time(a, box, "من", Prefs.qStart(a)) { Prefs.setQStart(a, it) }
            time(a, box, "إلى", Prefs.qEnd(a)) { Prefs.setQEnd(a, it) }
        }
        action(a, box, "جرّب التذكير", FireReminderAction(a))

        head(a, box, "الأذان")
        toggle(a, box, "الأذان لكل الصلوات", Adhan.any(a), AdhanToggle(a, box))
        for ((k, name) in PrayerTimes.names) {
            toggle(a, box, name, Adhan.on(a, k), AdhanToggleHandler(a, k))
            // The stored voice index is clamped for the label only, so an out-of-range value shows
            // the first or last voice's name; each voice carries its name in third.
            choice(a, box, "صوت $name: ${Adhan.voices[Adhan.voice(a, k).coerceIn(0, Adhan.voices.size - 1)].third}", Adhan.voices.map { it.third }) { i ->
                Adhan.setVoice(a, k, i); a.refresh()
            }
            action(a, box, "اسمع أذان $name", VoicePreviewAction(a, k))
        }

        head(a, box, "مواقيت الصلاة")
        choice(a, box, "طريقة الحساب: ${PrayerTimes.methodName(Prefs.methodChosen(a))}", PrayerTimes.methods.map { it.second }) { i ->
            Prefs.setMethod(a, PrayerTimes.methods[i].first); reTimes(a)
        }
        toggle(a, box, "تنبيه قبل الصلاة", Prefs.approachOn(a), ApproachToggleHandler(a))
        // Steps by 5 minutes; the other steppers step by 1.
        stepper(a, box, "قبلها بكام دقيقة", ApproachLeadGetter(a), ApproachLeadHandler(a), 5)
        for ((k, name) in PrayerTimes.names) stepper(a, box, "تعديل $name (دقائق)", OffsetGetter(a, k), OffsetHandler(a, k), 1)
        // The Hijri stepper reads the offset from Hijri.offsetDays and refreshes so the home page
        // date follows.
        stepper(a, box, "تعديل التاريخ الهجري (أيام)", { Hijri.offsetDays }, { Hijri.setOffset(a, it); a.refresh() }, 1)

        head(a, box, "الجمعة")
        toggle(a, box, "تذكير يوم الجمعة", Prefs.fridayOn(a), FridaySetHandler(a))
        action(a, box, "الساعة ${Ui.clock(Prefs.fridayMin(a))}", FridayTimePicker(a, Prefs.fridayMin(a)))

        head(a, box, "أذكار الصباح والمساء")
        // False builds the morning rows first, then true the evening rows, each with its own
        // switch and time.
        for (ev in listOf(false, true)) {
            toggle(a, box, if (ev) "أذكار المساء" else "أذكار الصباح", AdhkarRemind.on(a, ev), AdhkarOnHandler(a, ev))
            action(a, box, "الساعة ${Ui.clock(AdhkarRemind.minute(a, ev))}", AdhkarTimePicker(a, AdhkarRemind.minute(a, ev), ev))
        }

        head(a, box, "تنبيهات")
        toggle(a, box, "صيام الاثنين والخميس", Nudges.fastMonThu(a), FastMonThuToggle(a))
        toggle(a, box, "صيام الأيام البيض", Nudges.fastWhite(a), FastWhiteToggle(a))
        // FastMinGetter is invoked once here for the label and picker start value.
        time(a, box, "نية الصيام", FastMinGetter(a)(), FastMinSetter(a))
        toggle(a, box, "قيام الليل", Nudges.qiyamOn(a), QiyamOnToggle(a))
        time(a, box, "وقت القيام", QiyamMinGetter(a)(), QiyamMinSetter(a))
        toggle(a, box, "الوضوء قبل الصلاة", Nudges.wuduOn(a), WuduOnToggle(a))
        choice(a, box, "قبلها بـ ${Ui.intervalLabel(Nudges.wuduLead(a))}", Nudges.leads.map { Ui.intervalLabel(it) }) { i ->
            Nudges.setWuduLead(a, Nudges.leads[i]); rescheduleNudges(a); a.refresh()
        }
        toggle(a, box, "آية وذكر خلال اليوم", Nudges.ayahOn(a), AyahOnToggle(a))
        choice(a, box, Nudges.ayahLabel(Nudges.ayahEvery(a)), Nudges.ayahHours.map { Nudges.ayahLabel(it) }) { i ->
            Nudges.setAyahEvery(a, Nudges.ayahHours[i]); rescheduleNudges(a); a.refresh()
        }
        toggle(a, box, "ليلة الجمعة", Nudges.thuOn(a)) { on -> Nudges.setThuOn(a, on); rescheduleNudges(a) }
        // time() refreshes the page after this setter, while the switch above does not.
        time(a, box, "الساعة", Nudges.thuMin(a)) { Nudges.setThuMin(a, it); rescheduleNudges(a) }

        head(a, box, "الأهداف")
        // Three tasbih targets with indexes 0 to 2, shown to the user as 1 to 3.
        for (i in 0..2) stepper(a, box, "هدف السبحة ${Ui.ar(i + 1)}", TasbihTargetGetter(a, i), TasbihTargetSetter(a, i), 1)
        stepper(a, box, "صفحات الورد في اليوم", WirdGoalGetter(a), WirdGoalSetter(a), 1)
        stepper(a, box, "أيام الختمة", KhatmaDaysGetter(a), KhatmaDaysSetter(a), 1)

        head(a, box, "نسخة احتياطية")
        action(a, box, "احفظ نسخة", BackupExportAction(a))
        action(a, box, "استرجع نسخة", PickBackupAction(a))

        head(a, box, "تواصل معنا")
        action(a, box, "ابعت رأيك", SendFeedbackAction(a))
        for ((name, url) in Feedback.socials) action(a, box, name, OpenUrlAction(a, url))
    }

    private fun head(a: MainActivity, box: LinearLayout, s: String) =
        box.addView(Ui.text(a, s, 18f, Ui.GOLD, head = true).apply { setPadding(0, Ui.dp(a, 18), 0, Ui.dp(a, 6)) })

    private fun toggle(a: MainActivity, box: LinearLayout, label: String, on: Boolean, f: (Boolean) -> Unit) =
        box.addView(Switch(a).apply {
            // isChecked is set before the listener is attached, so showing the stored state does
            // not call the handler.
            text = label; textSize = 15f; setTextColor(Ui.TX); typeface = Ui.bodyFont(a); isChecked = on
            setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 6))
            setOnCheckedChangeListener { _, v -> f(v) }
        })

    private fun action(a: MainActivity, box: LinearLayout, label: String, f: () -> Unit) =
        box.addView(Ui.pill(a, label, Ui.PAPER, Ui.TX, 40, 14f, f).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(a, 40)).apply { setMargins(0, Ui.dp(a, 4), 0, Ui.dp(a, 4)) }
        })

    private fun choice(a: MainActivity, box: LinearLayout, label: String, names: List<String>, f: (Int) -> Unit) =
        action(a, box, label) { AlertDialog.Builder(a).setItems(names.toTypedArray()) { _, i -> f(i) }.show() }

    private fun time(a: MainActivity, box: LinearLayout, label: String, m: Int, f: (Int) -> Unit) =
        action(a, box, "$label ${Ui.clock(m)}") {
            // Minutes since midnight are split for the picker and joined back as h*60+mm, e.g.
            // 1290 opens at 21:30; false selects a 12-hour picker, and refresh redraws the label.
            TimePickerDialog(a, { _, h, mm -> f(h * 60 + mm); a.refresh() }, m / 60, m % 60, false).show()
        }

    /** − value + row; the setter clamps, so the value shown is read back after each step. */
    private fun stepper(a: MainActivity, box: LinearLayout, label: String, get: () -> Int, set: (Int) -> Unit, step: Int) {
        // The text is read back through get after each step because the setter may clamp, e.g.
        // khatma days at 365 plus 1 is saved as 365 by Khatma.setDays, so the label stays at 365.
        val value = Ui.text(a, "$label: ${Ui.arText(get().toString())}", 15f, Ui.TX, center = true)
        fun button(s: String, d: Int) = Ui.chip(a, s).apply {
            setOnClickListener { set(get() + d); value.text = "$label: ${Ui.arText(get().toString())}" }
        }
        box.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(0, Ui.dp(a, 4), 0, Ui.dp(a, 4))
            // Minus is added first and plus last, with the value taking the free width between
            // them.
            addView(button("−", -step))
            addView(value, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(button("+", step))
        })
    }
}
