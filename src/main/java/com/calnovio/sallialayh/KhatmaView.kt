/*
 * Builds the khatma screen as a vertical column whose only child is a scroll view wrapping `body`,
 * and fills `body` entirely from the state stored by `Khatma` and `Wird`. `render` clears and
 * rebuilds everything, and every button that changes stored state calls it afterwards, so the
 * screen is always redrawn from storage rather than patched in place. `askGoal` and `askDays` read
 * a number from a dialog, check its range, and either save it and re-render or show a toast.
 */
package com.calnovio.sallialayh

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast

/** Khatma tracker with the daily wird card on top, inside a scrolling column. */
class KhatmaView(ctx: Context) : LinearLayout(ctx) {
    /**
     * Created once; `render` only empties and refills this column, so the scroll view and outer
     * layout are never rebuilt.
     */
    private val body = LinearLayout(ctx).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        // A height of 0 with weight 1 makes the scroll view take whatever height remains in this
        // column.
        addView(ScrollView(ctx).apply { addView(body); layoutParams = LayoutParams(MATCH_PARENT, 0, 1f) })
        render()
    }

    private fun dp(v: Int): Int = Ui.dp(context, v)
    private fun pill(t: String, fill: Int, ink: Int, f: () -> Unit) =
        Ui.pill(context, t, fill, ink, 44, 15f) { f() }
            .apply { layoutParams = LayoutParams(MATCH_PARENT, dp(44)).apply { topMargin = dp(8) } }

    /**
     * Builds in a fixed order: wird card, khatma card, completed count, then footnote.
     * `removeAllViews` comes first so repeated calls from button handlers don't stack duplicate
     * cards.
     */
    fun render() {
        val c = context
        body.removeAllViews()
        body.addView(wirdCard())
        val card = Ui.card(c)

        // Read before the branch because the completed count is shown below the card in both the
        // active and the inactive state.
        val completed = Khatma.completed(c)
        if (!Khatma.active(c)) {
            card.addView(Ui.text(c, "ابدأ ختمة", 20f, Ui.TX, true, true, true))
            card.addView(Ui.text(c, "اختار تخلّص المصحف في كام يوم، والتطبيق يحسب الصفحات اللي قريتها في المصحف ويقولك إنت ماشي إزاي.",
                14f, Ui.SUB, center = true).apply { setPadding(0, dp(8), 0, dp(4)) })
            // Preset durations plus a custom one.
            for (d in listOf(30, 15, 10, 7)) {
                // Each preset label shows the per-day pages for that length. Tapping starts the
                // khatma and re-renders, which then takes the active branch.
                card.addView(pill("ختمة في ${Ui.ar(d)} يوم (${Ui.ar(Khatma.perDay(d))} صفحة في اليوم)",
                    Ui.GOLD, Ui.ONGOLD) { Khatma.start(c, d); render() })
            }
            card.addView(pill("عدد أيام تاني", Ui.PAPER2, Ui.TX) { askDays() })
        } else {
            val days = Khatma.days(c); val read = Khatma.readCount(c)
            card.addView(Ui.text(c, "ختمتك الحالية", 20f, Ui.TX, true, true, true))
            card.addView(ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = Khatma.PAGES; progress = read
                // The background and progress ids let ProgressBar find the ClipDrawable layer,
                // which it clips horizontally from the start edge in proportion to progress.
                progressDrawable = LayerDrawable(arrayOf(
                    Ui.round(Ui.PAPER2, 8, c),
                    ClipDrawable(Ui.round(Ui.OK, 8, c), Gravity.START, ClipDrawable.HORIZONTAL)
                )).apply { setId(0, android.R.id.background); setId(1, android.R.id.progress) }
            }.apply { layoutParams = LayoutParams(MATCH_PARENT, dp(14)).apply { topMargin = dp(12) } })
            // Integer division truncates, so 100 pages read gives 10000 / 569 = 17, not 18.
            card.addView(Ui.text(c, "${read * 100 / Khatma.PAGES}٪", 28f, Ui.GOLD, center = true, digits = true)
                .apply { setPadding(0, dp(8), 0, 0) })
            card.addView(Ui.text(c, Khatma.status(c), 15f, Ui.TX, center = true)
                .apply { setPadding(0, dp(4), 0, 0) })
            card.addView(Ui.text(c, "المطلوب في اليوم حوالي ${Ui.ar(Khatma.perDay(days))} صفحة", 13f, Ui.SUB,
                center = true).apply { setPadding(0, dp(4), 0, 0) })
            // Continue reading opens the Quran at the page after the last one read.
            card.addView(pill("أكمل القراءة", Ui.GOLD, Ui.ONGOLD) {
                // Opens the page after the one stored by `Prefs.quranPage`.
                QuranActivity.open(c, Prefs.quranPage(c) + 1)
            })
            card.addView(pill("غيّر المدة", Ui.PAPER2, Ui.TX) { askDays() })
            card.addView(pill("إنهاء الختمة", Ui.CLAY, Color.WHITE) {
                // Progress is removed only after confirmation; the null negative listener just
                // dismisses the dialog.
                AlertDialog.Builder(c).setTitle("إنهاء الختمة؟").setMessage("هيتمسح تقدّمك في الختمة دي.")
                    .setPositiveButton("إنهاء") { _, _ -> Khatma.stop(c); render() }
                    .setNegativeButton("إلغاء", null).show()
            })
        }
        body.addView(card)

        // Omitted entirely while no khatma has been completed.
        if (completed > 0) body.addView(Ui.text(c, "ختمات اكتملت: ${Ui.ar(completed)}", 16f, Ui.TITLE, true, center = true)
            .apply { setPadding(0, dp(10), 0, dp(10)) })
        body.addView(Ui.text(c, "الصفحة بتتحسب لما تفتحها في المصحف وتقعد عليها ثواني.", 12f, Ui.MUTED, center = true)
            .apply { setPadding(dp(8), dp(6), dp(8), dp(10)) })
    }

    // Daily wird card.
    private fun wirdCard(): View {
        val c = context
        val card = Ui.card(c)
        card.addView(Ui.text(c, "ورد اليوم", 20f, Ui.TX, true, true, true))
        val goal = Wird.goal(c)
        // Capped at the goal so the status bar never reads past full: with goal 5 and 8 pages read
        // today, done is 5.
        val done = minOf(Wird.readToday(c), goal)
        card.addView(ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = goal; progress = done
            progressDrawable = LayerDrawable(arrayOf(
                Ui.round(Ui.PAPER2, 8, c),
                ClipDrawable(Ui.round(Ui.OK, 8, c), Gravity.START, ClipDrawable.HORIZONTAL)
            )).apply { setId(0, android.R.id.background); setId(1, android.R.id.progress) }
        }.apply { layoutParams = LayoutParams(MATCH_PARENT, dp(12)).apply { topMargin = dp(10) } })
        card.addView(Ui.text(c, Wird.status(c), 15f, Ui.TX, center = true)
            .apply { setPadding(0, dp(8), 0, 0) })
        val streak = Wird.streak(c)
        if (streak > 0) card.addView(Ui.text(c, "أيام متتالية: ${Ui.ar(streak)}", 14f, Ui.ACCENT, true, center = true)
            .apply { setPadding(0, dp(4), 0, 0) })
        // Goals from 3 to 10 take one form of the word for "pages" and every other goal takes the
        // other.
        card.addView(pill("هدفي: ${Ui.ar(goal)} " +
            (if (goal in 3..10) "صفحات" else "صفحة") + " في اليوم (غيّر)", Ui.SOFT, Ui.TX) { askGoal() })
        card.addView(pill(if (Wird.on(c)) "تذكير الورد: شغّال ✓" else "تذكير الورد: متوقف",
            if (Wird.on(c)) Ui.TEAL else Ui.PAPER2,
            if (Wird.on(c)) Ui.CREAM else Ui.TX) {
            // Flips the stored reminder flag, then re-renders so the pill colours and the time row
            // follow the new value.
            Wird.setOn(c, !Wird.on(c)); render()
        })
        if (Wird.on(c)) card.addView(pill("وقت التذكير  ${Ui.clock(Wird.minute(c))}", Ui.SOFT, Ui.TX) {
            val m = Wird.minute(c)
            // Time is kept as minutes since midnight, so 21:30 is stored as 1290 and `m / 60`, `m
            // % 60` split it back. `schedule` runs after `setMinute` so it sees the new time;
            // `false` selects 12-hour mode.
            TimePickerDialog(c, { _, k, min -> Wird.setMinute(c, k * 60 + min); Wird.schedule(c); render() }, m / 60, m % 60, false).show()
        })
        card.addView(Ui.text(c, "التذكير ما بيظهرش لو خلّصت ورد اليوم.", 12f, Ui.SUB, center = true)
            .apply { setPadding(0, dp(8), 0, 0) })
        return card
    }

    /**
     * Accepts only 1 to 100. Empty, non-numeric or out-of-range input saves nothing and shows a
     * toast, though the dialog still closes.
     */
    private fun askGoal() {
        val c = context
        val input = EditText(c).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            hint = "عدد الصفحات في اليوم (١ إلى ١٠٠)"; layoutDirection = LAYOUT_DIRECTION_RTL
        }
        AlertDialog.Builder(c).setTitle("هدف الورد اليومي").setView(input)
            .setPositiveButton("تمام") { _, _ ->
                input.text.toString().toIntOrNull()?.takeIf { it in 1..100 }?.let { Wird.setGoal(c, it); render() }
                    ?: Toast.makeText(c, "اكتب رقم من ١ إلى ١٠٠", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("إلغاء", null).show()
    }

    /**
     * Same validation as `askGoal`, but with a range of 1 to 365 and the value handed to
     * `changeDays`.
     */
    private fun askDays() {
        val c = context
        val input = EditText(c).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            hint = "عدد الأيام (١ إلى ٣٦٥)"; layoutDirection = LAYOUT_DIRECTION_RTL
        }
        AlertDialog.Builder(c).setTitle("عدد أيام الختمة").setView(input)
            .setPositiveButton("تمام") { _, _ ->
                input.text.toString().toIntOrNull()?.takeIf { it in 1..365 }?.let { changeDays(it); render() }
                    ?: Toast.makeText(c, "اكتب رقم من ١ إلى ٣٦٥", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("إلغاء", null).show()
    }

    /**
     * While a khatma is active only its length changes and its progress is kept; otherwise a new
     * khatma is started with that length.
     */
    private fun changeDays(d: Int) { if (Khatma.active(context)) Khatma.setDays(context, d) else Khatma.start(context, d) }
}
