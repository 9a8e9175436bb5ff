/*
 * A vertical surah picker. A search card at the top passes every text change to fill(), which
 * rebuilds a scrollable list of matching surah rows. For queries of two or more non-space
 * characters, it also lists matching ayahs. Tapping any row calls onPick with a surah number. The
 * typed box and a separate hint label share one FrameLayout, and the text watcher hides the label
 * whenever the box has text. init ends with fill("") so the list is populated before any typing.
 */
package com.calnovio.sallialayh

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// Surah picker: search box + numbered list (also matches ayah text).
@SuppressLint("ViewConstructor")
class SurahListView(ctx: Context, private val onPick: (Int) -> Unit) : LinearLayout(ctx) {
    /**
     * Holds the result rows inside the ScrollView. Each fill call clears it and rebuilds it from
     * scratch.
     */
    private val rows = LinearLayout(ctx).apply { orientation = VERTICAL }
    private val box: EditText
    /**
     * Nullable because the box's watcher is built before the label is assigned later in init. The
     * watcher therefore reaches it through ?.
     */
    private var hintLabel: TextView? = null

    init {
        orientation = VERTICAL

        box = EditText(ctx).apply {
            hint = "ابحث في القرآن أو باسم السورة"
            textSize = 16f
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT
            setTextColor(Ui.TX)       // what you type
            setHintTextColor(Color.TRANSPARENT)  // the label underneath shows the hint
            // Dropping the EditText's own background removes its default underline, so only the
            // surrounding sticker card shows.
            background = null
            // small left inset so typed text isn't flush against the rounded border
            setPadding(dpToPx(6), 0, dpToPx(14), 0)
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            textDirection = View.TEXT_DIRECTION_RTL
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            layoutParams = LayoutParams(0, MATCH_PARENT, 1f)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // The manually drawn hint is visible only while the field is empty, or while
                    // the watcher gets null.
                    hintLabel?.visibility = if (s.isNullOrEmpty()) View.VISIBLE else View.GONE
                    // Each edit triggers a full rebuild of the list with the current text.
                    fill(s?.toString().orEmpty())
                }
            })
        }
        // search bar: sticker-shaped card with a search icon, tied to the theme
        addView(LinearLayout(ctx).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = Ui.sticker(ctx, Ui.PAPER, 14, 2, 2)
            layoutParams = LayoutParams(MATCH_PARENT, dpToPx(48))
            addView(NavIcon(ctx, 19, Ui.SUB).apply {
                layoutParams = LayoutParams(dpToPx(18), dpToPx(18)).apply {
                    setMargins(dpToPx(14), 0, dpToPx(6), 0)
                }
            })
            // RTL field holding MANUALLY-drawn hint + typed text; hint is hidden once
            // typing starts.
            addView(FrameLayout(ctx).apply {
                layoutParams = LayoutParams(0, MATCH_PARENT, 1f)
                hintLabel = Ui.text(ctx, "ابحث في القرآن أو باسم السورة", 15f, Ui.SUB).apply {
                    layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setPadding(dpToPx(8), 0, dpToPx(14), 0)
                }
                // The label is added before the box, so the FrameLayout draws the box over it. The
                // typed text then sits on top of the label area.
                addView(hintLabel)
                addView(box, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            })
        })

        // A height of 0 with weight 1 makes the list take all vertical space left under the 48dp
        // search card.
        addView(ScrollView(ctx).apply {
            addView(rows)
            layoutParams = LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dpToPx(8) }
            // fading edge = surahs scroll smoothly under the search card
            clipToPadding = false
            setPadding(0, 0, 0, dpToPx(16))
            isVerticalFadingEdgeEnabled = true
        })
        // Fills the list with whatever SurahData.search returns for an empty query.
        fill("")
    }

    private fun dpToPx(v: Int) = Ui.dp(context, v)

    /** Prefill and show a query. */
    fun search(q: String) { box.setText(q) } // triggers TextWatcher -> fill()

    /**
     * Rows are added in a fixed order: a no-match message if nothing is found, then surah rows,
     * then an ayah header with its ayah rows. Surah search gets the raw query. Ayah search also
     * gets the raw query, but only after a length check on the trimmed text.
     */
    fun fill(q: String) {
        val ctx = context
        rows.removeAllViews()
        val matches = SurahData.search(q)
        // ayah text matches, at most 40, only for queries of 2+ characters
        val ayahs = if (q.trim().length >= 2) QuranText.search(ctx, q, 40) else emptyList()
        // The message appears only when both the surah and ayah lookups come back empty.
        if (matches.isEmpty() && ayahs.isEmpty()) {
            rows.addView(Ui.text(ctx, "مفيش سورة ولا آية فيها «${q.trim()}».", 15f, Ui.MUTED, center = true).apply {
                setPadding(dpToPx(16), dpToPx(24), dpToPx(16), 0)
            })
        }
        for (n in matches) {
            rows.addView(LinearLayout(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10))
                background = Ui.round(Ui.PAPER, 14, ctx, Ui.INK) // themed row
                layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, dpToPx(3), 0, dpToPx(3)) }
                isClickable = true
                // Each row captures its own surah number n for the click callback.
                setOnClickListener { onPick(n) }
                addView(Ui.text(ctx, Ui.ar(n), 15f, Ui.ONGOLD, true, center = true).apply {
                    // gold medallion behind the surah number
                    background = Ui.round(Ui.GOLD, 18, ctx)
                    layoutParams = LayoutParams(dpToPx(38), dpToPx(38))
                })
                addView(Ui.text(ctx, SurahData.name(n), 19f, Ui.TX, true, true, false).apply {
                    layoutParams = LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dpToPx(12) }
                })
                addView(Ui.text(ctx, "صفحة ${Ui.ar(SurahData.startPage(n))}", 14f, Ui.SUB))
            })
        }
        if (ayahs.isNotEmpty()) {
            // At 40 results, which is the limit passed above, the header uses the "first N"
            // wording because more may exist. For example, 12 results show a plain count.
            rows.addView(Ui.text(ctx,
                if (ayahs.size >= 40) "أول ${Ui.ar(ayahs.size)} آية فيها «${q.trim()}»"
                else "${Ui.ar(ayahs.size)} آية فيها «${q.trim()}»", 15f, Ui.SUB, true).apply {
                setPadding(dpToPx(14), dpToPx(16), dpToPx(14), dpToPx(6))
            })
            for (a in ayahs) {
                rows.addView(LinearLayout(ctx).apply {
                    orientation = VERTICAL
                    setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10))
                    background = Ui.round(Ui.PAPER, 14, ctx, Ui.INK)
                    layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, dpToPx(3), 0, dpToPx(3)) }
                    isClickable = true
                    // Ayah rows pass only the surah number to onPick. The ayah number appears in
                    // the label but is not sent.
                    setOnClickListener { onPick(a.surah) }
                    addView(Ui.text(ctx, "${SurahData.name(a.surah)} • آية ${Ui.ar(a.ayah)}", 14f, Ui.SUB))
                    addView(Ui.text(ctx, a.uthmani, 20f, Ui.TX, arabic = true).apply {
                        setPadding(0, dpToPx(6), 0, 0)
                        // Forces right-to-left direction on the Uthmani text so the Arabic ayah
                        // lays out correctly regardless of its content.
                        textDirection = View.TEXT_DIRECTION_RTL
                    })
                })
            }
        }
    }
}
