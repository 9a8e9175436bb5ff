/*
 * Shows a scrolling right-to-left list with one tappable card for each entry in Ui.themes, and
 * saves the index of the tapped card as the app theme. The first extra read in onCreate controls
 * two things: whether a welcome header appears, and whether choosing a theme continues to
 * MainActivity or just closes this screen. Each card is built while Ui.theme temporarily holds
 * that card's index, and card puts the previous value back before returning.
 */
package com.calnovio.sallialayh

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView

// ══════════════════════════════════════════════════════════════════════════════
//  ThemePickActivity — شاشة اختيار ثيم بصري
// ══════════════════════════════════════════════════════════════════════════════

class ThemePickActivity : Activity() {
    /**
     * Set only from the launching intent. When the extra is absent it is false, which gives the
     * plain title and skips launching MainActivity.
     */
    private var first = false
    private fun dpToPx(v: Int) = Ui.dp(this, v)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        first = intent.getBooleanExtra("first", false)
        // Ui.apply runs before any view is created, and the dark flag is forced on to match the
        // dark setting that choose saves.
        Ui.apply(this); Ui.dark = true
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // gridScreen fills root inside apply, so every card exists before the ScrollView becomes
        // the content view.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpToPx(14), dpToPx(22), dpToPx(14), dpToPx(26)); gridScreen(this) }
        setContentView(ScrollView(this).apply { addView(root) })
    }

    private fun gridScreen(root: LinearLayout) {
        if (first) {
            root.addView(Ui.text(this, "أهلًا بيك في «صلِّ عليه»", 24f, Ui.TITLE, display = true))
            root.addView(Ui.text(this, "هنفكّرك بالصلاة على النبي، وفيه أذكار ومصحف ومواقيت وأذان كامل.", 13f, Ui.BGTX).apply { setPadding(0, dpToPx(4), 0, dpToPx(14)) })
        }
        root.addView(Ui.text(this, if (first) "اختر شكل التطبيق" else "شكل التطبيق", 28f, Ui.TITLE, display = true))
        root.addView(Ui.text(this, "خمسة أشكال، كل واحد بخطه وكروته وزراره. دوس على اللي يعجبك وخلاص — وتقدر تغيّره من الإعدادات في أي وقت.", 13f, Ui.BGTX).apply { setPadding(0, dpToPx(6), 0, dpToPx(14)) })
        // Compared with each index so that at most one card is marked as selected; a saved value
        // outside the indices marks none.
        val current = Prefs.theme(this)
        Ui.themes.indices.forEach { i -> root.addView(card(i, i == current) { choose(i) }) }
    }

    // يرسم الكارت بألوان الثيم المعروض ثم يرجّع الثيم الحالي
    private fun card(i: Int, selected: Boolean, onClick: () -> Unit): View {
        // The previous index is kept and restored only after the last Ui lookup below; p is read
        // straight from the list by index.
        val saved = Ui.theme; Ui.theme = i; val p = Ui.themes[i]
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The selected card passes 5 rather than 3 as the last argument to Ui.round.
            background = Ui.round(Ui.PAPER, Ui.St.radius, this@ThemePickActivity, if (selected) 5 else 3)
            setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14))
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each card is full width and as tall
            // as its content.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dpToPx(5), dpToPx(7), dpToPx(5), dpToPx(7)) }
            isClickable = true; setOnClickListener { onClick() }
        }
        box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(Ui.text(this@ThemePickActivity, p.name, 24f, Ui.TX, display = true).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
            // The gold pill badge is added only to the card of the currently saved theme.
            if (selected) addView(Ui.text(this@ThemePickActivity, "الشكل الحالي", 11f, Ui.ONGOLD, bold = true, center = true).apply { background = Ui.round(Ui.GOLD, 999, this@ThemePickActivity); setPadding(dpToPx(10), dpToPx(3), dpToPx(10), dpToPx(3)) })
        })
        box.addView(Ui.text(this, "صلِّ على النبي", 13f, Ui.SUB).apply { setPadding(0, dpToPx(4), 0, dpToPx(10)) })
        box.addView(Ui.text(this, if (selected) "مختار ✓" else "اختار الشكل ده", 13f, Ui.ONGOLD, bold = true, center = true).apply {
            gravity = Gravity.CENTER
            // The button shape follows Ui.St.btn while theme i is active: style 2 passes 4 and 5
            // where every other style passes 3 and 3.
            background = when (Ui.St.btn) { 2 -> Ui.shape(this@ThemePickActivity, Ui.GOLD, 10, 4, 5, 0); else -> Ui.shape(this@ThemePickActivity, Ui.GOLD, 10, 3, 3, 0) }
            setPadding(dpToPx(18), dpToPx(7), dpToPx(18), dpToPx(7)); layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        })
        Ui.theme = saved
        return box
    }

    private fun choose(i: Int) {
        // Saving a theme also stores dark mode as on, whatever it was before.
        Prefs.setTheme(this, i); Prefs.setDark(this, true)
        // Only the first-run path continues to MainActivity; otherwise finish returns to the
        // screen that opened this one.
        if (first) startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
