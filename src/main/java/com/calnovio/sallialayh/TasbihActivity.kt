/*
 * Tasbih counter: three phrases, each with its target from Goals.tasbihTargets. A tap on the big
 * button adds one; at the target the phone vibrates and the next tap moves on to the next phrase
 * with the count back at zero. The count lives only as long as the screen.
 */
package com.calnovio.sallialayh

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.widget.LinearLayout

class TasbihActivity : Activity() {
    private val phrases = listOf("سُبْحَانَ اللَّهِ", "الْحَمْدُ لِلَّهِ", "اللَّهُ أَكْبَرُ")
    internal var index = 0
    internal var count = 0
    private lateinit var targets: List<Int>
    private lateinit var phrase: android.widget.TextView
    private lateinit var counter: android.widget.Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.apply(this); window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        targets = Goals.tasbihTargets(this)
        phrase = Ui.text(this, "", 30f, Ui.TX, arabic = true, center = true)
        counter = Ui.pill(this, "", Ui.GOLD, Ui.ONGOLD, 160, 44f) { tap() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; val p = Ui.dp(this@TasbihActivity, 20); setPadding(p, p, p, p)
            addView(Ui.text(this@TasbihActivity, "السبحة", 30f, Ui.TITLE, display = true))
            addView(phrase)
            addView(counter)
            addView(Ui.pill(this@TasbihActivity, "من الأول", Ui.PAPER, Ui.TX) { count = 0; show() })
            addView(Ui.pill(this@TasbihActivity, "رجوع", Ui.PAPER, Ui.TX) { finish() })
        })
        show()
    }

    internal fun tap() {
        if (count >= targets[index]) { index = (index + 1) % phrases.size; count = 0 }
        count++
        if (count == targets[index]) try { (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(60) } catch (_: Exception) {}
        show()
    }

    private fun show() {
        phrase.text = phrases[index]
        counter.text = "${Ui.arRaw(count)} / ${Ui.arRaw(targets[index])}"
    }
}
