/*
 * Lists the saved mushaf pages as tappable rows, or shows a hint when there are none. Every render
 * discards all rows and rebuilds them from Prefs.bookmarks, so the view keeps no state of its
 * own. It does not watch for changes, so code that edits bookmarks elsewhere must call render
 * again to refresh it.
 */
package com.calnovio.sallialayh

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView

// Reader bookmarks: tapping a row opens that mushaf page, ✕ removes the bookmark.
class BookmarksView(ctx: Context, private val onOpen: (Int) -> Unit) : LinearLayout(ctx) {
    private fun dp(v: Int) = Ui.dp(context, v)
    private val rows = LinearLayout(ctx).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        addView(ScrollView(ctx).apply {
            addView(rows)
            // Zero height with weight 1 makes the scroll area fill whatever height this view is
            // given.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        })
        render()
    }

    fun render() {
        val ctx = context
        rows.removeAllViews()
        val marks = Prefs.bookmarks(ctx)
        if (marks.isEmpty()) {
            rows.addView(Ui.text(
                ctx, "مفيش علامات لسه.\nافتح أي صفحة في المصحف واضغط ☆ عشان تحفظها هنا.",
                16f, Ui.MUTED, wrap = true
            ).apply { setPadding(dp(10), dp(40), dp(10), dp(10)) })
            return
        }
        for (page in marks) {
            rows.addView(LinearLayout(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(10), dp(8), dp(10))
                background = Ui.round(Ui.PAPER, 14, ctx, Ui.INK)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, dp(3), 0, dp(3)) }
                isClickable = true
                setOnClickListener { onOpen(page) }
                addView(Ui.text(ctx, "★", 20f, Ui.ACCENT).apply { setPadding(0, 0, dp(10), 0) })
                addView(Ui.text(ctx, "سورة ${SurahData.label(page)}", 18f, Ui.TX, true, true).apply {
                    // Zero width with weight 1 lets the surah name take the spare width, which
                    // pushes the page number and ✕ to the row's end.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(Ui.text(ctx, "صفحة ${Ui.ar(page)}", 14f, Ui.SUB))
                // The ✕ is clickable on its own, so tapping it removes the bookmark without also
                // opening the page.
                addView(Ui.text(ctx, "✕", 18f, Ui.BAD, bold = true, wrap = true).apply {
                    layoutParams = LinearLayout.LayoutParams(dp(44), dp(40))
                    isClickable = true
                    // toggleBookmark acts as removal here because every listed page is already
                    // bookmarked, and render then rebuilds the list without it.
                    setOnClickListener { Prefs.toggleBookmark(ctx, page); render() }
                })
            })
        }
    }
}
