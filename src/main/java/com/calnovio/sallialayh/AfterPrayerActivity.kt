/*
 * The after-prayer adhkar for the prayer named in the "prayer" extra: one card per active step,
 * and a counter button on each step that has a target. Counts are stored by AfterPrayer per day
 * and prayer, so leaving and coming back keeps them; the reset button clears today's counts.
 */
package com.calnovio.sallialayh

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

class AfterPrayerActivity : Activity() {
    private lateinit var prayer: String
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.apply(this); window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        prayer = intent.getStringExtra("prayer") ?: ""
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; val p = Ui.dp(this@AfterPrayerActivity, 16); setPadding(p, p, p, p) }
        setContentView(ScrollView(this).apply { addView(box) })
        render()
    }

    private fun render() {
        box.removeAllViews()
        val steps = AfterPrayer.active(this)
        box.addView(Ui.text(this, "أذكار بعد صلاة $prayer", 26f, Ui.TITLE, display = true, wrap = true))
        box.addView(Ui.text(this, "${Ui.ar(AfterPrayer.doneCount(this, prayer))} من ${Ui.ar(AfterPrayer.steps().size)}", 14f, Ui.SUB))
        for (s in steps) box.addView(Ui.card(this).apply {
            addView(Ui.text(this@AfterPrayerActivity, s.title, 17f, Ui.GOLD, bold = true))
            addView(Ui.text(this@AfterPrayerActivity, s.body, 19f, Ui.TX, arabic = true, wrap = true))
            addView(Ui.text(this@AfterPrayerActivity, s.note, 12f, Ui.MUTED))
            if (s.target > 0) {
                val n = AfterPrayer.count(this@AfterPrayerActivity, prayer, s.key)
                addView(Ui.pill(this@AfterPrayerActivity, "${Ui.arRaw(n)} / ${Ui.arRaw(s.target)}", if (n >= s.target) Ui.PAPER else Ui.GOLD, if (n >= s.target) Ui.TX else Ui.ONGOLD) {
                    if (n < s.target) { AfterPrayer.bump(this@AfterPrayerActivity, prayer, s.key); render() }
                })
            }
        })
        box.addView(Ui.pill(this, "صفّر العدّادات", Ui.PAPER, Ui.TX) { AfterPrayer.reset(this, prayer); render() })
        box.addView(Ui.pill(this, "رجوع", Ui.PAPER, Ui.TX) { finish() })
    }
}
