/*
 * Builds today's habit card: a header with the done count, then either a progress ring or a plain
 * counter line depending on Ui.theme, then a tappable task list and a three-column grid of
 * achievements. Everything is read from Habit at the moment build runs, using the current time as
 * the day. build clears all children and rebuilds from scratch, so the card is refreshed by
 * calling it again, and animate is passed on to the ring. A tapped task only reports its key
 * through onTask; the card changes nothing itself. The same ring object survives every rebuild and
 * is moved into the new layout each time.
 */
package com.calnovio.sallialayh

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

/**
 * onTask receives the key of the tapped task.
 */
class TodayCard(ctx: Context, private val onTask: (String) -> Unit) : LinearLayout(ctx) {
    private fun dpToPx(v: Int) = Ui.dp(context, v)
    /**
     * Created once with the card and reused by every build, so it keeps its own state between
     * rebuilds.
     */
    val ring = ProgressRing(ctx)

    init {
        orientation = VERTICAL
        background = Ui.sticker(ctx, Ui.PAPER)
        setPadding(dpToPx(18), dpToPx(16), dpToPx(18), dpToPx(16))
        layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, dpToPx(7), dpToPx(4), dpToPx(11)) }
        build()
    }

    fun build(animate: Boolean = false) {
        // Clearing first keeps repeated calls from stacking duplicate sections.
        val ctx = context; removeAllViews()
        // done holds all of today's tasks, not only the finished ones; the header counts the
        // finished entries, for example 2 of 5.
        val day = System.currentTimeMillis(); val done = Habit.tasks(ctx, day)

        addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Ui.headRow(ctx, 4, "يومك", 22f, Ui.TX).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
            addView(Ui.text(ctx, "${done.count { it.done }} من ${done.size} مهام", 12f, Ui.SUB, bold = true))
        })
        addView(Ui.text(ctx, Habit.line(day), 13f, Ui.SUB).apply { setPadding(0, dpToPx(2), 0, dpToPx(10)) })

        // ── العرض حسب الثيم ──────────────────────────────────────────────────
        val row = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        // This second read for the same day drives the counter line, the task rows and the ring.
        val tasks = Habit.tasks(ctx, day)
        val ringSize = dpToPx(92)
        // After removeAllViews the ring is still a child of the previous build's row. It has to be
        // detached here, or adding it to the new row would throw IllegalStateException.
        ring.layoutParams = LinearLayout.LayoutParams(ringSize, dpToPx(92)); (ring.parent as? ViewGroup)?.removeView(ring)

        // عرض minimal يختلف كثيراً عن الباقي
        if (Ui.theme == 1 || Ui.theme == 4) {
            // ثيم 1 و4: سطر عدّاد بسيط بدون حلقة
            val minCol = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
            // In themes 1 and 4 this counter line goes onto the card itself, above the row, and
            // the ring stays detached.
            minCol.addView(Ui.text(ctx, "${tasks.count { it.done }} من ${tasks.size}", 13f, Ui.SUB, bold = true))
            minCol.addView(View(ctx).apply { setBackgroundColor(Ui.INK)
                // A 2dp rule with weight 1 stretches from the count text to the far edge.
                layoutParams = LinearLayout.LayoutParams(0, dpToPx(2), 1f).apply { marginStart = dpToPx(10) } })
            minCol.setPadding(0, dpToPx(4), 0, dpToPx(6))
            addView(minCol)
        } else {
            // باقي الثيمات: الحلقة جنب القائمة
            row.addView(ring)
        }

        // المهام بصرياً
        val tasksImg = LinearLayout(ctx).apply {
            orientation = VERTICAL
            // Zero width with weight 1 lets the list take all space left beside the ring, or the
            // whole row when the ring is absent.
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dpToPx(14) }
        }
        for (t in tasks) {
            val r = LinearLayout(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(10), dpToPx(7), dpToPx(10), dpToPx(7))
                // Theme 1 draws rows with no background. Theme 4 passes 4 with PAPER for open
                // tasks; the other themes pass 12 with PAPER2. Finished tasks use DONE in both
                // cases.
                background = when (Ui.theme) {
                    1 -> null
                    4 -> Ui.round(if (t.done) Ui.DONE else Ui.PAPER, 4, ctx, Ui.INK)
                    else -> Ui.round(if (t.done) Ui.DONE else Ui.PAPER2, 12, ctx, Ui.INK)
                }
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, dpToPx(3), 0, dpToPx(3)) }
                // The whole row is the tap target and forwards only the task key.
                isClickable = true; setOnClickListener { onTask(t.key) }
            }
            // minWidth keeps the check and circle marks in a fixed 22dp column so the labels line
            // up.
            r.addView(Ui.text(ctx, if (t.done) "✓" else "○", 17f, if (t.done) Ui.CREAM else Ui.SUB, bold = true).apply { minWidth = dpToPx(22) })
            r.addView(LinearLayout(ctx).apply { orientation = VERTICAL; layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                addView(Ui.text(ctx, t.label, 14f, Ui.TX, bold = true)); addView(Ui.text(ctx, t.sub, 11f, Ui.SUB)) })
            tasksImg.addView(r)
        }
        row.addView(tasksImg)
        addView(row)
        // Updated after the rows are built, so the ring matches the listed tasks even in themes
        // where it is not shown.
        ring.set(tasks.count { it.done }, tasks.size, animate)

        // The starter hint appears only while Habit reports a streak of zero.
        if (Habit.streak(ctx, day) == 0) addView(Ui.text(ctx, "ابدأ بأي مهمة صغيرة، وأول يوم يبدأ معاك.", 13f, Ui.SUB, bold = true, center = true).apply { setPadding(0, dpToPx(10), 0, dpToPx(6)) })

        // ── شريط الإنجازات ──────────────────────────────────────────────────
        val unlocked = Habit.unlocked(ctx); val unlockedSet = unlocked.map { it.id }.toSet()
        addView(Ui.text(ctx, "إنجازاتك", 12f, Ui.SUB, bold = true).apply { setPadding(0, dpToPx(12), 0, 0) })
        val achImgWrap = LinearLayout(ctx).apply { orientation = VERTICAL; setPadding(0, dpToPx(6), 0, 0) }
        // Achievements are placed three per row in list order; for example, seven achievements
        // give rows of 3, 3 and 1.
        for (rowItems in Habit.achievements.chunked(3)) {
            val aRow = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL; weightSum = 3f }
            for (ach in rowItems) {
                val isEarned = ach.id in unlockedSet
                val cell = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL; orientation = HORIZONTAL
                    background = Ui.sticker(ctx, if (isEarned) Ui.GOLD else Ui.PAPER2, 14, 2, 2)
                    // Unearned cells are dimmed to 0.72 alpha over a PAPER2 sticker, while earned
                    // ones are fully opaque on GOLD.
                    setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6)); alpha = if (isEarned) 1f else 0.72f }
                // الأيقونة — بلون ONGOLD لما تتحقق، وSUB لما لسه مش متحقق
                val ic = if (isEarned) Ui.ONGOLD else Ui.SUB
                // Earned and unearned cells pass 20 and 5 to NavIcon, which is drawn 12dp square.
                cell.addView(NavIcon(ctx, if (isEarned) 20 else 5, ic).apply {
                    layoutParams = LinearLayout.LayoutParams(dpToPx(12), dpToPx(12)).apply { marginEnd = dpToPx(4) } })
                cell.addView(Ui.text(ctx, ach.title, 10.5f, Ui.TX, bold = isEarned).apply { maxLines = 1 })
                cell.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3)) }
                aRow.addView(cell)
            }
            // Spacer views pad a short last row to three children, so each real cell keeps one
            // third of the width of weightSum 3; a row of 1 gets two spacers.
            while (aRow.childCount < 3) aRow.addView(View(ctx).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) })
            achImgWrap.addView(aRow)
        }
        addView(achImgWrap)
    }

    /**
     * Each view fades in from 18dp below, starting 60ms after the previous one and lasting 380ms;
     * the fourth view starts at 180ms and ends at 560ms. When Habit.noAnim is set the views are
     * left untouched.
     */
    fun enter(views: List<View>) { if (Habit.noAnim) return; views.forEachIndexed { i, v -> v.alpha = 0f; v.translationY = dpToPx(18).toFloat()
        v.animate().alpha(1f).translationY(0f).setStartDelay(i * 60L).setDuration(380).start() } }
}
