/*
 * Builds a scrolling adhkar screen with a header and index button, a search box with a
 * right-aligned placeholder, a horizontal tab strip and a vertical list of cards. The only view
 * state is selectedTab and query. Typing, tab clicks, index rows and openTopic all change that
 * state and then call render(), which rebuilds the tab strip and the card list from scratch. Tab
 * numbers index the joined AdhkarData, LibraryData and TopicData sections, shifted by one because
 * tab 0 is favourites.
 */
package com.calnovio.sallialayh

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

/** موسوعة الأذكار: أقسام + بحث + فهرس يفتح القسم. */
class AdhkarView(ctx: Context) : LinearLayout(ctx) {

    /**
     * A getter, so the three lists are joined again on every access. Tab k maps to cats[k - 1]:
     * with 5 base and 4 library sections, tab 6 is the first library section and tab 10 the first
     * topic.
     */
    private val cats get() = AdhkarData.sections + LibraryData.sections + TopicData.topics
    private val baseCount get() = AdhkarData.sections.size
    private val libCount get() = LibraryData.sections.size
    // 0 = المفضلة ، 1..baseCount = الأساسية ، بعدها المكتبة ثم المواضيع (راجع cats)
    private var selectedTab = 1
    /**
     * Holds the trimmed search text. While it is non-empty it takes priority over selectedTab:
     * render shows AdhkarData.search results and highlights no tab.
     */
    private var query = ""
    private val tabs = LinearLayout(ctx)
    private val list = LinearLayout(ctx)
    private val scroll: ScrollView
    private val box: EditText

    /**
     * Tab 0 filters every item by the favourite keys, which are read from Prefs on each call. Any
     * other i must lie in 1..cats.size, or cats[i - 1] throws.
     */
    private fun itemsOf(i: Int) =
        if (i == 0) AdhkarData.everything().map { it.second }
            .filter { AdhkarData.key(it) in Prefs.favs(context) }
        else cats[i - 1].items

    init {
        orientation = VERTICAL
        setPadding(dpToPx(16), dpToPx(16), dpToPx(16), 0)

        // العنوان + زر الفهرس (يفتح نافذة فيها عناوين الأقسام للاختيار)
        addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Ui.headRow(ctx, 1, "الأذكار", 30f, Ui.TITLE).apply {
                layoutParams = LayoutParams(0, WRAP_CONTENT, 1f)
            })
            addView(Button(ctx).apply {
                text = "الفهرس"
                isAllCaps = false
                textSize = 14f
                stateListAnimator = null
                minHeight = 0; minimumHeight = 0
                setTextColor(Ui.ONGOLD)
                background = Ui.sticker(ctx, Ui.GOLD, 12, 2, 2)
                setPadding(dpToPx(18), 0, dpToPx(18), 0)
                layoutParams = LayoutParams(WRAP_CONTENT, dpToPx(38))
                setOnClickListener { showIndex() }
            })
        })

        // شريط البحث مع placeholder عربي محمي (يبقى يمين حتى وهو فاضي)
        val hint = Ui.text(ctx, "ابحث في الأذكار (كلمة أو موضوع)", 15f, Ui.SUB).apply {
            // The placeholder is a TextView layered under the EditText in the same FrameLayout.
            // Its visibility is driven by the watcher below, not by the EditText hint.
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setPadding(dpToPx(16), 0, dpToPx(14), 0)
            layoutDirection = LAYOUT_DIRECTION_RTL
            textDirection = TEXT_DIRECTION_RTL
        }
        val frame = FrameLayout(ctx).apply {
            layoutParams = LayoutParams(MATCH_PARENT, dpToPx(46))
                .apply { topMargin = dpToPx(8) }
            background = Ui.sticker(ctx, Ui.PAPER, 14, 2, 2)
        }
        box = EditText(ctx).apply {
            textSize = 15f; setSingleLine(true); inputType = InputType.TYPE_CLASS_TEXT
            setTextColor(Ui.TX); setHintTextColor(Ui.SUB)
            background = null
            setPadding(dpToPx(16), 0, dpToPx(14), 0)
            layoutDirection = LAYOUT_DIRECTION_RTL
            textDirection = TEXT_DIRECTION_RTL
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            addTextChangedListener(object : TextWatcher {
                // Fires for every text change, including the setText calls in search, openTopic
                // and the tab and index listeners. So any change to the box clears or updates
                // query and triggers a full render.
                override fun afterTextChanged(s: Editable?) {
                    hint.visibility = if (s.isNullOrEmpty()) VISIBLE else GONE
                    query = s?.toString()?.trim().orEmpty(); render()
                }
                override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
                override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            })
        }
        frame.addView(hint)
        frame.addView(box)
        addView(frame)

        tabs.apply { orientation = HORIZONTAL; setPadding(0, dpToPx(10), 0, dpToPx(8)) }
        // Tabs sit in a HorizontalScrollView because base and library sections together can be
        // wider than the screen.
        addView(HorizontalScrollView(ctx).apply {
            addView(tabs); isHorizontalScrollBarEnabled = false
        })
        list.orientation = VERTICAL
        scroll = ScrollView(ctx).apply {
            addView(list)
            // A height of 0 with weight 1 makes the list take whatever vertical space the header,
            // search box and tabs leave.
            layoutParams = LayoutParams(MATCH_PARENT, 0, 1f)
        }
        addView(scroll)
        // Called last because render touches tabs, list, scroll and box, and all of them are
        // assigned above.
        render()
    }

    private fun dpToPx(v: Int) = Ui.dp(context, v)

    /** يملأ مربع البحث بالكلمة. */
    fun search(q: String) { box.setText(q) }

    /** يمسح البحث ويفتح القسم رقم i. */
    fun openTopic(i: Int) {
        // setText("") fires the watcher, which renders with the old selectedTab before the next
        // lines set the new tab. The final render() then shows tab i.
        box.setText("")
        query = ""
        selectedTab = i
        render()
    }

    /**
     * Builds an AlertDialog listing every tab with its item count. Picking a row clears the
     * search, selects that tab, renders and closes the dialog.
     */
    private fun showIndex() {
        val d = context
        val body = LinearLayout(d).apply {
            orientation = VERTICAL
            setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
        }
        // Stays null until show() returns below. The row listeners read it only at click time, by
        // which point it holds the shown dialog.
        var dlg: AlertDialog? = null
        fun head(s: String) {
            body.addView(Ui.text(d, s, 13f, Ui.ACCENT, true).apply {
                setPadding(0, dpToPx(10), 0, dpToPx(4))
            })
        }
        // sel is the tab number the row opens, using the same offsets render uses for cats.
        fun row(title: String, n: Int, sel: Int) {
            val r = LinearLayout(d).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(12), dpToPx(11), dpToPx(12), dpToPx(11))
                background = Ui.round(Ui.PAPER2, 12, d, Ui.INK)
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    setMargins(0, dpToPx(3), 0, dpToPx(3))
                }
                isClickable = true
                setOnClickListener {
                    box.setText("")
                    query = ""
                    selectedTab = sel
                    render()
                    dlg?.dismiss()
                }
            }
            r.addView(Ui.text(d, title, 16f, Ui.TX, true).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            })
            r.addView(Ui.text(d, "$n", 14f, Ui.SUB))
            body.addView(r)
        }
        head("الأقسام الأساسية")
        // The favourites count is taken when the dialog opens, so it reflects Prefs at that
        // moment.
        row("المفضلة", itemsOf(0).size, 0)
        AdhkarData.sections.forEachIndexed { i, c -> row(c.title, c.items.size, i + 1) }
        head("المكتبة الموثّقة (بالفضل والمصدر)")
        // Library rows start after the base tabs: with 5 base sections, library index 0 opens tab
        // 6.
        LibraryData.sections.forEachIndexed { i, c ->
            row(c.title, c.items.size, baseCount + i + 1)
        }
        head("حسب الموقف")
        // Topics follow both blocks: with 5 base and 4 library sections, topic 0 opens tab 10.
        TopicData.topics.forEachIndexed { i, t ->
            row(t.title, t.items.size, baseCount + libCount + i + 1)
        }
        dlg = AlertDialog.Builder(d).setTitle("فهرس الأذكار")
            .setView(ScrollView(d).apply { addView(body) })
            .setNegativeButton("إغلاق", null).show()
    }

    /**
     * Public and free of side effects on query and selectedTab, so it can be called any time the
     * data or favourites change.
     */
    fun render() {
        val ctx = context
        tabs.removeAllViews()
        // المفضلة أول تبويبة + الأقسام الأساسية والمكتبة + الموضوع المختار لو برا النطاق
        val rtlSel = (0..baseCount + libCount).toMutableList()
        if (selectedTab > baseCount + libCount) rtlSel.add(selectedTab)
        rtlSel.forEach { i ->
            val title = if (i == 0) "المفضلة" else cats[i - 1].title
            // With a query active no tab is highlighted, even though selectedTab keeps its value.
            val selected = query.isEmpty() && i == selectedTab
            tabs.addView(Button(ctx).apply {
                text = title; isAllCaps = false; textSize = 14f
                stateListAnimator = null; minHeight = 0; minimumHeight = 0
                setTextColor(Ui.TX)
                background = Ui.sticker(ctx, if (selected) Ui.GOLD else Ui.PAPER, 20, 2, 2)
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, dpToPx(42)).apply {
                    setMargins(dpToPx(4), 0, dpToPx(4), 0)
                }
                setPadding(dpToPx(18), 0, dpToPx(18), 0)
                // Sets the tab before clearing the box, so the watcher's render already shows the
                // new tab.
                setOnClickListener { selectedTab = i; box.setText(""); query = ""; render() }
            })
        }
        // فتح التبويبة 1 أو 2 بدون بحث يسجّل عادة الأذكار، ويعرض أي إنجاز جديد
        if (query.isEmpty() && (selectedTab == 1 || selectedTab == 2)) {
            // Runs on every render that lands on tab 1 or 2 without a query. A toast appears only
            // when Habit.mark returns at least one item.
            val got = Habit.mark(ctx, "adhkar")
            if (got.isNotEmpty()) Toast.makeText(ctx, "إنجاز جديد: " + got.joinToString("، ") { it.title } + " ✨", Toast.LENGTH_LONG).show()
        }
        // Search results come as pairs of section title and item. Tab items are paired with their
        // section title, or "" for favourites, and the title is shown only in search mode.
        list.removeAllViews()
        // مع كلمة بحث ⇒ النتائج من كل الأقسام (بالموضوع)، وإلا أذكار التبويبة
        val shown: List<Pair<String, Dhikr>> = if (query.isNotEmpty()) AdhkarData.search(query)
            else itemsOf(selectedTab).map { t -> (if (selectedTab == 0) "" else cats[selectedTab - 1].title) to t }
        // عدّاد واضح فوق القايمة: "٨ أذكار" أو "نتائج البحث: ٣"
        val count = shown.size
        // Tab mode uses أذكار for counts 3 to 10 and ذكرًا otherwise. For example, 8 gives "8
        // أذكار", while 11 or 1 gives "11 ذكرًا" or "1 ذكرًا".
        list.addView(Ui.text(
            ctx,
            if (query.isNotEmpty()) "نتائج البحث: $count"
            else "$count " + (if (count in 3..10) "أذكار" else "ذكرًا"),
            13f, Ui.MUTED
        ).apply { setPadding(dpToPx(6), 0, 0, dpToPx(2)) })
        // حالة فراغ: بحث بلا نتائج أو مفضلة فاضية
        if (query.isNotEmpty() && count == 0) {
            // The search empty state and the favourites empty state below exclude each other,
            // because one needs a query and the other needs none.
            list.addView(Ui.text(ctx, "مفيش نتيجة. جرّب كلمة تانية أو افتح الفهرس.",
                16f, Ui.MUTED, center = true).apply { setPadding(dpToPx(10), dpToPx(30), dpToPx(10), dpToPx(10)) })
        }
        if (query.isEmpty() && selectedTab == 0 && count == 0) {
            list.addView(Ui.text(ctx, "لسه ما ضفتش أي ذكر للمفضلة.\nاضغط ♡ تحت أي ذكر عشان يتحفظ هنا.",
                16f, Ui.MUTED, center = true).apply { setPadding(dpToPx(10), dpToPx(30), dpToPx(10), dpToPx(10)) })
        }
        shown.forEach { (sect, d) ->
            val s = d.text; val note = d.note; val virtue = d.virtue; val source = d.source
            val card = Ui.card(ctx)
            if (query.isNotEmpty() && sect.isNotEmpty()) {
                card.addView(Ui.text(ctx, sect, 12f, Ui.SUB).apply {
                    setPadding(0, 0, 0, dpToPx(6))
                })
            }
            // الثيمات 1 و3 بمحاذاة عادية والباقي في النص؛ حجم الخط حسب الثيم
            val duaMode = Ui.theme != 1 && Ui.theme != 3
            // Theme 2 uses 23sp, 3 uses 19sp, 4 uses 20sp and any other theme 21sp. duaMode
            // centres the text for every theme except 1 and 3.
            val size = when (Ui.theme) { 2 -> 23f; 3 -> 19f; 4 -> 20f; else -> 21f }
            card.addView(Ui.text(ctx, s, size, Ui.TX, quran = true, center = duaMode).apply {
                setLineSpacing(0f, 1.5f)
            })
            if (note.isNotEmpty()) {
                // الملاحظة تظهر كشارة دهبي صغيرة
                card.addView(LinearLayout(ctx).apply {
                    gravity = if (duaMode) Gravity.CENTER else Gravity.START
                    setPadding(0, dpToPx(10), 0, 0)
                    addView(Ui.chip(ctx, note, Ui.GOLD))
                })
            }
            if (virtue.isNotEmpty()) {
                card.addView(Ui.text(ctx, virtue, 14f, Ui.TX, center = duaMode).apply {
                    setPadding(0, dpToPx(10), 0, 0)
                    setLineSpacing(0f, 1.3f)
                })
            }
            if (source.isNotEmpty()) {
                card.addView(Ui.text(ctx, "المصدر: $source", 11f, Ui.SUB, center = duaMode).apply {
                    setPadding(0, dpToPx(6), 0, 0)
                })
            }
            // أزرار: مفضلة + مشاركة نص + مشاركة صورة
            card.addView(LinearLayout(ctx).apply {
                gravity = Gravity.CENTER
                setPadding(0, dpToPx(10), 0, 0)
                // The key from AdhkarData.key is the same one itemsOf(0) tests, so toggling it
                // adds the card to the favourites tab or removes it.
                val key = AdhkarData.key(d)
                addView(miniButton(ctx, if (key in Prefs.favs(ctx)) "♥ مفضلة" else "♡ مفضلة") {
                    val on = Prefs.toggleFav(ctx, key)
                    // On the favourites tab without a query a full render drops an unfavourited
                    // card. Elsewhere only the label changes, so the list is not rebuilt and does
                    // not jump back to the top.
                    if (query.isEmpty() && selectedTab == 0) render() else it.text = if (on) "♥ مفضلة" else "♡ مفضلة"
                })
                addView(miniButton(ctx, "نص") {
                    // The shared text is the dhikr, then the note in parentheses and the source,
                    // each only when non-empty.
                    Ui.share(ctx, s + (if (note.isNotEmpty()) "\n($note)" else "")
                                     + (if (source.isNotEmpty()) "\nالمصدر: $source" else ""))
                })
                addView(miniButton(ctx, "صورة") { ShareImage.share(ctx, d) })
            })
            list.addView(card)
        }
        // Every render resets the list to the top, including renders triggered by each keystroke.
        scroll.scrollTo(0, 0)
    }

    /**
     * The button passes itself to onClick so a handler can relabel it. Theme 1 gets no background
     * drawable.
     */
    private fun miniButton(ctx: Context, label: String, onClick: (Button) -> Unit) = Button(ctx).apply {
        text = label; isAllCaps = false; textSize = 12f; maxLines = 1
        stateListAnimator = null; minHeight = 0; minimumHeight = 0
        setTextColor(Ui.TX)
        background = if (Ui.theme == 1) null else Ui.shape(ctx, Ui.PAPER2, 12, 2, 2)
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, dpToPx(36)).apply {
            setMargins(dpToPx(3), 0, dpToPx(3), 0)
        }
        setPadding(dpToPx(8), 0, dpToPx(8), 0)
        setOnClickListener { onClick(this) }
    }
}
