/*
 * Builds one scrolling right-to-left screen from data in Daily: a header bar with a back button,
 * the day's hadith card, a list of daily sunnah cards each with a done toggle, and Quranic
 * supplication cards. onCreate stacks everything in one vertical LinearLayout inside a ScrollView.
 * section, chipRow and the three card builders each return a finished View, which onCreate appends
 * in display order. The only state the screen changes is each sunnah's done flag, which it reads
 * and toggles through Daily by the sunnah's key.
 */
package com.calnovio.sallialayh

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * أدعية من القرآن + حديث اليوم + سنن صغيرة يوميّة.
 */
class DailyActivity : Activity() {

    /**
     * Every padding, height and width on this screen goes through Ui.dp, so sizes scale with
     * screen density instead of being raw pixels.
     */
    private fun dpToPx(v: Int): Int = Ui.dp(this, v)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Ui.apply runs before any view is built. The decor view is forced to right-to-left so
        // rows lay out from the right whatever the device locale.
        Ui.apply(this); window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(12)) }

        val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        // Width 0 with weight 1 gives the title all the space the back button leaves, which pushes
        // the button to the row's far end.
        bar.addView(Ui.text(this, "يومياتك", 30f, Ui.TITLE, bold = true).also { it.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
        bar.addView(Button(this).apply {
            text = "رجوع"; isAllCaps = false; textSize = 14f; stateListAnimator = null
            // Zeroing both minimum heights lets the 38dp height set in the layout params take
            // effect instead of the Button's default minimum.
            minHeight = 0; minimumHeight = 0; setTextColor(Ui.ONGOLD)
            background = Ui.sticker(this@DailyActivity, Ui.GOLD, 12, 2, 2)
            setPadding(dpToPx(18), 0, dpToPx(18), 0)
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, dpToPx(38))
            setOnClickListener { finish() }
        })
        root.addView(bar)
        root.addView(Ui.text(this, "أدعية من القرآن · حديث اليوم · سنن يومية", 13f, Ui.SUB)
            .also { it.setPadding(0, dpToPx(2), 0, dpToPx(4)) })

        // ===== حديث اليوم (واحد فقط، بمصدره) =====
        root.addView(section("حديث اليوم", "حديث واحد كل يوم، بنصه ودرجته"))
        root.addView(hadithCard())

        // ===== سنن يومية =====
        root.addView(section("سنن اليوم", Daily.summary(this)))
        // One card per entry, in the order Daily.sunnahs holds them; an empty list leaves only the
        // section header.
        for (s in Daily.sunnahs) root.addView(sunnahCard(s))

        // ===== أدعية من القرآن =====
        root.addView(section("أدعية من القرآن", "بنص المصحف، من غير عدد تكرار"))
        for (d in Daily.duas) root.addView(duaCard(d))

        // The credit line is forced left-to-right because it is Latin text inside a right-to-left
        // window.
        root.addView(Ui.text(this, "By : Alex Writer", 13f, Ui.TITLE, center = true).apply {
            setPadding(0, dpToPx(14), 0, dpToPx(6)); textDirection = View.TEXT_DIRECTION_LTR
        })

        // The ScrollView's single child is root, so the whole page scrolls as one column.
        setContentView(ScrollView(this).apply { addView(root) })
    }

    // ===== عناصر بناء =====
    private fun section(t: String, sub: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(0, dpToPx(18), 0, dpToPx(4))
        addView(Ui.text(this@DailyActivity, t, 22f, Ui.TITLE, bold = true))
        addView(Ui.text(this@DailyActivity, sub, 13f, Ui.TITLE))
    }

    /**
     * Each label becomes one chip in a single horizontal row with no wrapping, so all labels share
     * one line.
     */
    private fun chipRow(vararg labels: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; setPadding(0, dpToPx(8), 0, 0)
        for (l in labels) addView(Ui.chip(this@DailyActivity, l, size = 12f)
            .apply { setPadding(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4)) })
    }

    // ===== حديث اليوم =====
    private fun hadithCard(): View {
        val hd = Daily.hadithToday()
        val card = Ui.card(this, dark = true)
        card.addView(Ui.text(this, "«${hd.text}»", 19f, Ui.CREAM, italic = true).apply { setLineSpacing(0f, 1.45f) })
        card.addView(Ui.text(this, "رواه ${hd.narrator}", 13f, Ui.GOLD).apply {
            setPadding(0, dpToPx(10), 0, 0)
        })
        card.addView(chipRow("${hd.book} ${hd.num}", hd.grade))
        card.addView(Ui.text(this, hd.lesson, 14f, Ui.CREAM).apply { setPadding(0, dpToPx(10), 0, 0); setLineSpacing(0f, 1.3f) })
        card.addView(Ui.pill(this, "مشاركة", Ui.SOFT, Ui.TX, 40, 13f) {
            // The shared text is the quoted hadith, then the narrator, book and number, with the
            // grade in parentheses.
            Ui.share(this, "«${hd.text}»\n${hd.narrator} · ${hd.book} ${hd.num} (${hd.grade})")
        }.apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dpToPx(10) })
        return card
    }

    // ===== سنّة يومية (مع زر "تم اليوم") =====
    private fun sunnahCard(s: Daily.Sunnah): View {
        val card = Ui.card(this)
        val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(Ui.text(this, s.title, 19f, Ui.TX, bold = true).also { it.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
        // done is a var captured by the click listener and reread from Daily after every toggle,
        // so the button always shows the stored state rather than flipping locally.
        var done = Daily.isDone(this, s.key)
        val doneBtn = Ui.pill(this, if (done) "✓ تم اليوم" else "تم اليوم",
            if (done) Ui.OK else Ui.GOLD, if (done) Ui.PAPER else Ui.ONGOLD, 40, 13f) {}
        // A fixed 118dp width keeps the button the same size when the label gains or loses the
        // check mark.
        doneBtn.layoutParams = LinearLayout.LayoutParams(dpToPx(118), dpToPx(40))
        doneBtn.setOnClickListener {
            Daily.toggle(this, s.key); done = Daily.isDone(this, s.key)
            doneBtn.text = if (done) "✓ تم اليوم" else "تم اليوم"
            // When done, the button is redrawn with the OK colour and PAPER text; when not done,
            // with GOLD and ONGOLD. This matches the colours chosen at creation.
            doneBtn.background = Ui.sticker(this, if (done) Ui.OK else Ui.GOLD, 14, 3, 3)
            doneBtn.setTextColor(if (done) Ui.PAPER else Ui.ONGOLD)
        }
        top.addView(doneBtn); card.addView(top)
        card.addView(Ui.text(this, s.desc, 15f, Ui.TX).apply { setPadding(0, dpToPx(8), 0, 0); setLineSpacing(0f, 1.3f) })
        card.addView(Ui.text(this, "«${s.evidence}»", 14f, Ui.SUB, italic = true).apply { setPadding(0, dpToPx(8), 0, 0); setLineSpacing(0f, 1.35f) })
        card.addView(chipRow(s.source, s.grade))
        return card
    }

    // ===== دعاء قرآني =====
    private fun duaCard(x: Daily.Dua): View {
        val card = Ui.card(this)
        card.addView(Ui.text(this, x.text, 20f, Ui.TX, italic = true).apply { setLineSpacing(0f, 1.6f) })
        // The chips show the verse reference and the category.
        card.addView(chipRow(x.ref, x.cat))
        card.addView(Ui.pill(this, "مشاركة", Ui.SOFT, Ui.TX, 40, 13f) {
            Ui.share(this, "${x.text}\n(${x.ref})")
        }.apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dpToPx(10) })
        return card
    }
}
