/*
 * Shows one Hijri month at a time as a Saturday-first grid, then a card listing that month's
 * occasions with their Gregorian dates, then a short note. onCreate builds the fixed frame once: a
 * header with a back button, an empty content container and a footer. render then fills the
 * content container. shift moves the displayed year and month and calls render again, which wipes
 * and rebuilds all of content. The y and m fields are the only state these methods share, and
 * render reads today's date fresh on every call.
 */
package com.calnovio.sallialayh

import android.app.Activity
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Hijri month calendar with the month's occasions. */
class HijriActivity : Activity() {

    /**
     * Converts a dp value to pixels through Ui.dp; all sizes below go through it.
     */
    private fun px(v: Int) = Ui.dp(this, v)

    private lateinit var content: LinearLayout
    /**
     * Displayed Hijri year and zero-based month index (0 to 11, kept so by shift and used to index
     * Hijri.months), both set to today's values in onCreate.
     */
    private var y = 0
    private var m = 0

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        Hijri.offset(this)
        Ui.apply(this)
        // Forcing RTL makes the first child of each horizontal row sit on the right, which the
        // arrow order and the Saturday-first weekday row rely on.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL

        val now = Hijri.of(System.currentTimeMillis())
        y = now.y; m = now.m

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(16), px(16), px(12))
        }
        val head = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(
            Ui.text(this, "التقويم الهجري", 30f, Ui.TITLE, display = true),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        head.addView(Button(this).apply {
            text = "رجوع"; isAllCaps = false; textSize = 14f; stateListAnimator = null
            minHeight = 0; minimumHeight = 0; setTextColor(Ui.ONGOLD)
            background = Ui.sticker(this@HijriActivity, Ui.GOLD, 12, 2, 2)
            setPadding(px(18), 0, px(18), 0)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(38))
            setOnClickListener { finish() }
        })
        root.addView(head)

        // Container that render empties and refills; it must be assigned before the first render
        // call at the end of onCreate.
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(content)

        root.addView(Ui.text(this, "By : Sami K. Nader", 13f, Ui.TITLE, center = true)
            .apply { setPadding(0, px(14), 0, px(6)); textDirection = View.TEXT_DIRECTION_LTR })

        val scroll = ScrollView(this).apply { addView(root) }
        setContentView(scroll)
        render()
    }

    /**
     * Normalises the month into 0..11 and carries into the year, for any size of delta: m = 11
     * with delta 1 gives m = 0 and y + 1, and m = 0 with delta -1 gives m = 11 and y - 1.
     */
    private fun shift(delta: Int) {
        m += delta
        while (m > 11) { m -= 12; y++ }
        while (m < 0) { m += 12; y-- }
        render()
    }

    private fun render() {
        // Clearing first stops repeated renders from stacking grids and cards.
        content.removeAllViews()
        val today = Hijri.of(System.currentTimeMillis())

        // ── Month grid ──
        val grid = Ui.card(this)
        val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        bar.addView(arrow("›") { shift(-1) })   // previous month; first child sits on the right (RTL)
        val title = Ui.text(this, Hijri.months[m] + " " + Ui.ar(y) + " هـ", 20f, Ui.TX,
            bold = true, accent = true, center = true)
        bar.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(arrow("‹") { shift(1) })    // next month
        grid.addView(bar)

        val days = listOf("سبت", "أحد", "اثنين", "ثلاثاء", "أربعاء", "خميس", "جمعة")
        val dow = LinearLayout(this).apply { weightSum = 7f; setPadding(0, px(10), 0, px(4)) }
        for (d in days) dow.addView(
            Ui.text(this, d, 12f, Ui.SUB, bold = true, center = true),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        grid.addView(dow)

        val first = Hijri.firstOf(y, m)
        val len = Hijri.length(y, m)
        val cal = Calendar.getInstance().apply { timeInMillis = first }
        // Blank cells before day 1 in a Saturday-first week: Calendar numbers Sunday 1 to Saturday
        // 7, so Saturday gives 0, Sunday gives (1 - 7 + 7) % 7 = 1, and Friday gives 6.
        val lead = (cal.get(Calendar.DAY_OF_WEEK) - Calendar.SATURDAY + 7) % 7
        val cells = lead + len
        // Rounds up to whole weeks: a 30-day month starting on Tuesday (lead 3) needs 33 cells, so
        // (33 + 6) / 7 = 5 rows.
        val rows = (cells + 6) / 7
        var dayNo = 1
        for (r in 0 until rows) {
            val row = LinearLayout(this).apply { weightSum = 7f }
            for (c in 0 until 7) {
                val cell = TextView(this).apply {
                    gravity = Gravity.CENTER
                    textDirection = View.TEXT_DIRECTION_RTL
                    layoutParams = LinearLayout.LayoutParams(0, px(52), 1f).apply {
                        setMargins(px(2), px(2), px(2), px(2))
                    }
                }
                val idx = r * 7 + c
                // Cells before the first day and after the last day stay blank, and dayNo advances
                // only on filled cells.
                if (idx < lead || dayNo > len) { cell.text = "" }
                else {
                    val hd = HDay(y, m, dayNo)
                    // Gregorian date of this day, found by adding dayNo - 1 days to the month's
                    // first day.
                    val g = Calendar.getInstance().apply { timeInMillis = first; add(Calendar.DAY_OF_YEAR, dayNo - 1) }
                    val txt = SpannableString(Ui.ar(dayNo) + "\n" + Ui.ar(g.get(Calendar.DAY_OF_MONTH)))
                    // Shrinks the second line, the Gregorian day of month, to 60% of the Hijri
                    // day's size.
                    txt.setSpan(
                        RelativeSizeSpan(0.6f), txt.indexOf('\n') + 1, txt.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    cell.text = txt
                    cell.textSize = 17f

                    val isToday = hd == today
                    val occs = Hijri.occasionsOn(hd)
                    val major = occs.any { it.major }
                    cell.setTextColor(if (isToday) Ui.ONGOLD else Ui.TX)
                    // Priority goes to today, then a day with a major occasion, then a day with
                    // any occasion; other days get no background.
                    cell.background = when {
                        isToday -> Ui.sticker(this@HijriActivity, Ui.GOLD, 12, 2, 2)
                        major -> Ui.round(Ui.DONE, 12, this@HijriActivity, Ui.INK)
                        occs.isNotEmpty() -> Ui.round(Ui.PAPER2, 12, this@HijriActivity)
                        else -> null
                    }
                    dayNo++
                }
                row.addView(cell)
            }
            grid.addView(row)
        }
        content.addView(grid)

        // ── Occasions list ──
        val occCard = Ui.card(this)
        occCard.addView(Ui.text(this, "مناسبات الشهر", 18f, Ui.TX, bold = true)
            .apply { setPadding(0, 0, 0, px(6)) })
        val g = SimpleDateFormat("EEEE d MMMM", Locale("ar"))
        // Keeps occasions for the displayed month, plus those with month -1, which appear in every
        // month except index 11.
        val inMonth = Hijri.occasions.filter { it.month == m || (it.month == -1 && m != 11) }
        if (inMonth.isEmpty())
            occCard.addView(Ui.text(this, "لا توجد مناسبات مسجلة في هذا الشهر", 15f, Ui.TX))
        inMonth.forEach { o ->
            val gd = Calendar.getInstance().apply { timeInMillis = first; add(Calendar.DAY_OF_YEAR, o.from - 1) }
            val range = if (o.from == o.to) Ui.ar(o.from) else Ui.ar(o.from) + " إلى " + Ui.ar(o.to)
            occCard.addView(
                Ui.text(this, "$range ${Hijri.months[m]}: ${o.name}", 16f, Ui.TX, accent = true)
                    .apply { setPadding(0, px(6), 0, 0) }
            )
            occCard.addView(Ui.text(this, "الموافق ${g.format(gd.time)}", 12f, Ui.SUB))
        }
        content.addView(occCard)

        content.addView(Ui.text(this,
            "التقويم بحساب أم القرى، وقد يختلف يومًا عن رؤية الهلال المعتمدة في مصر. " +
            "تأكد من دار الإفتاء في المناسبات الكبرى.",
            12f, Ui.MUTED
        ).apply { setPadding(px(6), px(6), px(6), 0) })
    }

    private fun arrow(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label; textSize = 22f; isAllCaps = false; stateListAnimator = null
        minHeight = 0; minimumHeight = 0; setTextColor(Ui.TX)
        background = Ui.sticker(this@HijriActivity, Ui.PAPER2, 12, 2, 2)
        layoutParams = LinearLayout.LayoutParams(px(46), px(40))
        setOnClickListener { onClick() }
    }
}
