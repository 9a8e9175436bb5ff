/*
 * Holds the app's process-wide look: the current theme index, the dark flag and an optional remote
 * palette, from which computed getters derive every color each time they are read. apply and
 * applyPreview set theme and dark, then paint the activity window with a plain color or a
 * generated tile. View factories such as text, card, pill and chip read the same state, so they
 * must run after it is set, and the views keep the colors they got at creation. Derived text
 * colors pass through lum, contrast, readable and readableAll so they stay readable on cards and
 * page backgrounds. Text helpers convert digits to Arabic-Indic, isolate numbers with LRI/PDI,
 * join waqf marks to the word before them and enlarge U+FDFA.
 */
package com.calnovio.sallialayh

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray

object Ui {

    /** نمط الخلفية المحفوظ في الإعدادات ("bgstyle"). */
    @Volatile var bgStyle: Int = 0

    /** رقم السمة الحالية (فهرس في themes و styles). */
    @Volatile var theme: Int = 0

    /** الوضع الليلي؛ في الفاتح تُستعمل ألوان l* من السمة. */
    @Volatile var dark: Boolean = true

    /** هل تُرسم ظلال العناوين. */
    var shadow: Boolean = true

    /** خصائص شكل السمة: نصف القطر، نوع الشكل، خط العناوين، خط المتن، نوع الزر، الحشو، الفاصل. */
    class TStyle(val radius: Int, val kind: Int, val head: Int, val body: Int, val btn: Int, val pad: Int, val gap: Int)

    /**
     * Indexed by the same theme number as themes. Example: theme 1 gives radius 4, kind 1
     * (outlined shapes), head and body font 1, button style 1, padding 20dp and gap 10dp.
     */
    val styles = listOf(
        TStyle(18, 0, 0, 0, 0, 18, 7),
        TStyle(4, 1, 1, 1, 1, 20, 10),
        TStyle(26, 0, 2, 2, 2, 22, 12),
        TStyle(10, 2, 3, 3, 2, 16, 6),
        TStyle(18, 3, 4, 4, 1, 18, 9),
    )

    /** الستايل الحالي (خطوط وأشكال وكثافة) حسب السمة. */
    val St get() = styles[theme.coerceIn(0, styles.size - 1)]

    /** ألوان سمة: d* للوضع الليلي و l* للفاتح. */
    class Pal(
        val name: String, val swatch: Int,
        val dBg: String, val dPat: String, val dCard: String, val dCard2: String, val dPanel: String, val dDone: String,
        val lBg: String, val lPat: String, val lCard: String, val lCard2: String, val lPanel: String,
        val lAccent: String, val lSub: String, val lInk: String = "#06201C", val lGold: String = "#F2B632",
    )
    /**
     * Fixed colors that do not follow the theme or the dark flag.
     */
    val CLAY = android.graphics.Color.parseColor("#E2734F")
    /**
     * pill and chip compare ink to this exact value to detect dark text on gold, so the caller
     * must pass ONGOLD itself, not an equal color computed elsewhere.
     */
    val ONGOLD = android.graphics.Color.parseColor("#06201C") // نص داكن على الذهب
    val BAD = android.graphics.Color.parseColor("#B5452F")    // خطأ

    /** ألوان السمات الخمس الجاهزة. */
    val themes = listOf(
        Pal("سِدرة", 0xFF0E3B32.toInt(),
            "#0E3B32","#14503F","#17504A","#1F625A","#0B2E29","#256E62",
            "#EFF3E7","#E4EBD9","#FBFDF4","#F1F5E8","#0B2E29","#2F6B4F","#5F6B55","#06201C","#E8B44A"),
        Pal("سَحَر", 0xFF6B3FA0.toInt(),
            "#1C1140","#261A52","#2A1B57","#35256B","#140C30","#453183",
            "#EFE9F7","#E4DAF1","#F8F4FD","#EFE8F8","#1C1140","#6B3FA0","#6A5B80","#1A1030","#F09AB0"),
        Pal("جُمان", 0xFF4A4F57.toInt(),
            "#16181C","#1D2025","#22252B","#2B2F36","#101215","#3A3F47",
            "#F1EFEA","#E7E4DD","#FBFAF7","#F2F0EA","#16181C","#4A4F57","#6E7178","#14161A","#C98A93"),
        Pal("كَثيب", 0xFFE8873F.toInt(),
            "#3A2A18","#46331F","#4B3A28","#5E4A34","#261B11","#6F5A3A",
            "#F6EADB","#EEDFCB","#FBF3E7","#F3E5D2","#33261A","#A8480F","#7A5238","#2B1A0E","#E8873F"),
        Pal("سَكينة", 0xFF2E5A6B.toInt(),
            "#17242B","#1D2E36","#22343D","#2B414C","#101A1F","#35525F",
            "#E9EFF1","#DEE7EA","#F6FAFB","#EDF3F5","#17242B","#2E5A6B","#5B7078","#142024","#8FB6C4"),
    )

    /**
     * Keyed by theme index. It is replaced as a whole map and never changed in place, so a reader
     * sees either the old map or the new one.
     */
    @Volatile private var remotePal: Map<Int, Pal> = emptyMap()

    /** لوحة السمة الحالية: البعيدة إن وُجدت، وإلا الجاهزة. */
    private val P: Pal get() {
        // The lookup uses the unclamped theme. Only the built-in fallback clamps the index.
        val live = remotePal[theme]
        if (live != null) return live
        return themes[theme.coerceIn(0, themes.size - 1)]
    }

    /**
     * يستبدل ألوان الوضع الليلي للسمات الجاهزة من مصفوفة بعيدة؛
     * تُقبل كل سمة فقط إن اجتازت فحص التباين.
     */
    fun applyRemoteColors(arr: JSONArray?) {
        // A null or empty array drops every remote palette and returns all themes to their
        // built-in colors.
        if (arr == null || arr.length() == 0) {
            remotePal = emptyMap()
            return
        }
        val map = HashMap<Int, Pal>()
        // Entries beyond the number of built-in themes are ignored, so entry i can only replace
        // theme i.
        for (i in 0 until minOf(arr.length(), themes.size)) {
            // A non-object entry leaves that theme on its built-in colors.
            val o = arr.optJSONObject(i) ?: continue
            val base = themes[i]
            // Only the six dark-mode colors come from JSON, and a missing key keeps the built-in
            // value. The name, swatch and every light color are copied from the base theme.
            val pal = Pal(
                base.name, base.swatch,
                o.optString("bg", base.dBg), o.optString("pattern", base.dPat), o.optString("card", base.dCard),
                o.optString("card2", base.dCard2), o.optString("panel", base.dPanel), o.optString("done", base.dDone),
                base.lBg, base.lPat, base.lCard, base.lCard2, base.lPanel, base.lAccent, base.lSub, base.lInk, base.lGold,
            )
            // A palette that fails accepts is dropped, and that theme keeps its built-in colors.
            if (accepts(pal)) map[i] = pal
        }
        // Published in one assignment after the loop, so getters never see a partly built map.
        remotePal = map
    }

    /** يجرّب السمة مؤقتاً في الوضع الليلي ويتحقق من تباين النصوص والأسطح، ثم يعيد الحالة كما كانت. */
    private fun accepts(p: Pal): Boolean {
        // accepts works by pointing the shared theme, remotePal and dark at the candidate so the
        // normal getters compute its colors. The saved values are put back in finally.
        val savedTheme = theme
        val savedRemote = remotePal
        val savedDark = dark
        return try {
            // The index is found by name. coerceAtLeast(0) maps a missing name to theme 0.
            theme = themes.indexOfFirst { it.name == p.name }.coerceAtLeast(0)
            remotePal = mapOf(theme to p)
            dark = true
            // Text colors need a ratio of at least 4.5 against the card or page. The card only
            // needs 1.15 against the page, just enough to stand out as a surface.
            contrast(TX, PAPER) >= 4.5 && contrast(SUB, PAPER) >= 4.5 &&
                contrast(SUB, BG) >= 4.5 && contrast(MUTED, BG) >= 4.5 &&
                contrast(GOLD, BG) >= 4.5 && contrast(PAPER, BG) >= 1.15
        } catch (_: Exception) {
            // Any exception during the check, such as a colour that does not parse, refuses the
            // palette.
            false
        } finally {
            // Runs on every path, including the early return of the boolean, so the caller's theme
            // and mode are always restored.
            theme = savedTheme
            remotePal = savedRemote
            dark = savedDark
        }
    }

    /**
     * Like the other getters, this parses a hex string on every read, so a change to theme or dark
     * shows on the next read with no cache to clear.
     */
    val CREAM get() = hexColor("#FBF6E9")
    private fun hexColor(hex: String) = android.graphics.Color.parseColor(hex)

    // ===== ألوان حسب السمة والوضع =====
    val GOLD get()   = if (dark) hexColor("#F2B632") else hexColor(P.lGold) // ذهبي ثابت في الليلي
    val MINT get()   = hexColor("#C4EAD9")
    /**
     * In dark mode text is cream on every theme. In light mode it uses the theme's lInk.
     */
    val TX get()     = if (dark) CREAM else hexColor(P.lInk)                  // لون النص (كريمي في الليلي)
    val INK get()    = hexColor(if (dark) "#03100D" else P.lInk) // حدود الملصقات وظلالها
    /**
     * PAPER and PAPER2 are the two card surfaces that SUB and MUTED are tuned against.
     */
    val PAPER get()  = hexColor(if (dark) P.dCard else P.lCard) // سطح الكرت
    val PAPER2 get() = hexColor(if (dark) P.dCard2 else P.lCard2)
    val SOFT get()   = PAPER2
    val PANEL get()  = hexColor(if (dark) P.dPanel else P.lPanel)
    val DONE get()   = hexColor(if (dark) P.dDone else "#C4EAD9")
    /**
     * Dark mode starts from the done color mixed 62% toward cream, then adjusts it against both
     * cards and the page. Light mode adjusts lSub against the card first and then against the
     * page.
     */
    val SUB get() = if (dark) readableAll(mix(hexColor(P.dDone), CREAM, 0.62f), PAPER, PAPER2, BG) else readable(readable(hexColor(P.lSub), PAPER), BG)    // لون ثانوي مضبوط للقراءة
    val ACCENT get() = if (dark) GOLD else hexColor(P.lAccent)               // اللون التمييزي
    val BGTX get() = if (dark) CREAM else hexColor(P.lInk)                   // نص فوق خلفية الصفحة
    val BG get()     = hexColor(if (dark) P.dBg else P.lBg)                  // خلفية الصفحة
    val TITLE get()  = if (dark) GOLD else ACCENT                            // عنوان الصفحة
    val OK get()     = TEAL
    /**
     * Same method as SUB with a 72% cream mix and the page checked first. Both SUB and MUTED are
     * recomputed on each read, so the contrast search runs every time.
     */
    val MUTED get()  = if (dark) readableAll(mix(hexColor(P.dDone), CREAM, 0.72f), BG, PAPER, PAPER2) else readable(readable(hexColor(P.lSub), BG), PAPER)
    /**
     * OK is an alias of TEAL. In dark mode both follow the palette's done color.
     */
    val TEAL get()   = hexColor(if (dark) P.dDone else P.lAccent)

    /**
     * Caches typefaces by asset file name for the life of the process.
     */
    private val fonts = HashMap<String, Typeface>()

    /**
     * Relative luminance of an sRGB color: each channel is linearized, then weighted 0.2126,
     * 0.7152 and 0.0722. The result runs from 0 for black to 1 for white.
     */
    private fun lum(col: Int): Double {
        fun c(i: Int): Double {
            val v = i / 255.0
            return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
        }
        return 0.2126 * c(android.graphics.Color.red(col)) + 0.7152 * c(android.graphics.Color.green(col)) + 0.0722 * c(android.graphics.Color.blue(col))
    }
    /**
     * Symmetric in a and b, from 1 (equal luminance) to 21. Example: black on white gives (1 +
     * 0.05) / (0 + 0.05) = 21.
     */
    fun contrast(a: Int, b: Int): Double {
        val la = lum(a); val lb = lum(b)
        return (kotlin.math.max(la, lb) + 0.05) / (kotlin.math.min(la, lb) + 0.05)
    }
    /**
     * يمزج لون النص تدريجياً (20 خطوة) نحو towards، أو نحو الحبر/الكريمي حسب إضاءة الخلفية،
     * حتى يبلغ تباينه مع الخلفية الحدَّ المطلوب.
     */
    fun readable(fg: Int, bg: Int, target: Double = 4.5, towards: Int = 0): Int {
        // A color that already meets the target is returned unchanged.
        if (contrast(fg, bg) >= target) return fg
        // With no explicit target color, text on a light background (luminance above 0.35) moves
        // toward INK and text on a dark background moves toward CREAM.
        val dest = if (towards != 0) towards else if (lum(bg) > 0.35) INK else CREAM
        var c = fg
        // Each step mixes from the original fg, not from the previous step, in 5% increments. The
        // first step that reaches the target wins.
        for (i in 1..20) {
            c = mix(fg, dest, i / 20f)
            if (contrast(c, bg) >= target) return c
        }
        // If no step reaches the target, the result is the step-20 mix, which equals dest itself.
        return c
    }
    /** يضبط اللون (حتى 8 مرات) ليُقرأ على أضعف الأسطح المعطاة تبايناً. */
    private fun readableAll(base: Int, vararg surfaces: Int): Int {
        // Fixing the color for one surface can lower its contrast on another, so each round
        // re-finds the surface where contrast is weakest.
        var c = base
        repeat(8) {
            val weakest = surfaces.minBy { contrast(c, it) }
            // A target of 4.6 leaves a margin above the 4.5 that accepts requires.
            if (contrast(c, weakest) >= 4.6) return c
            c = readable(c, weakest, 4.6)
        }
        return c
    }

    /** مزج لوني: t=0 => a، t=1 => b. */
    fun mix(a: Int, b: Int, t: Float): Int {
        // t outside 0..1 is clamped. Channels are truncated, so mix(black, white, 0.5f) gives 127
        // per channel. Alpha is dropped and the result is opaque.
        val k = t.coerceIn(0f, 1f)
        fun ch(x: Int, y: Int) = (x + (y - x) * k).toInt().coerceIn(0, 255)
        return android.graphics.Color.rgb(
            ch(android.graphics.Color.red(a), android.graphics.Color.red(b)),
            ch(android.graphics.Color.green(a), android.graphics.Color.green(b)),
            ch(android.graphics.Color.blue(a), android.graphics.Color.blue(b))
        )
    }

    /** خط أميري (عادي أو عريض). */
    fun amiri(c: Context, bold: Boolean = false) = font(c, if (bold) "amiri_bold.ttf" else "amiri.ttf")
    /** خط القاهرة للأزرار والشارات. */
    fun cairo(c: Context) = font(c, "cairo.ttf")

    /**
     * Also the default heading font when St.head is 0 or not listed below.
     */
    fun lalezar(c: Context) = font(c, "lalezar.ttf")

    /** خط عناوين السمة حسب St.head. */
    fun headFont(c: Context) = when (St.head) {
        1 -> font(c, "reemkufi.ttf")
        2 -> font(c, "arefruqaa_bold.ttf")
        3 -> font(c, "rakkas.ttf")
        4 -> font(c, "elmessiri.ttf")
        else -> font(c, "lalezar.ttf")
    }

    /** خط متن السمة حسب St.body. */
    fun bodyFont(c: Context, bold: Boolean = false) = when (St.body) {
        1 -> font(c, if (bold) "tajawal_bold.ttf" else "tajawal.ttf")
        2 -> font(c, if (bold) "scheherazade_bold.ttf" else "scheherazade.ttf")
        3 -> font(c, "changa.ttf")
        4 -> font(c, "notonaskh.ttf")
        else -> font(c, if (bold) "almarai_bold.ttf" else "almarai.ttf")
    }

    /** يحمّل الخط من assets مرة واحدة ويخزّنه؛ الخط الافتراضي عند الفشل. */
    fun font(c: Context, name: String): Typeface {
        // A cached typeface is returned without touching assets again.
        fonts[name]?.let { return it }
        // Loaded through the application context, so the cache never holds a reference to an
        // Activity.
        val tf = try { Typeface.createFromAsset(c.applicationContext.assets, "fonts/$name") }
        catch (_: Exception) { Typeface.DEFAULT }
        // A failed load caches Typeface.DEFAULT under that name, so the asset is not tried again
        // while the process runs.
        fonts[name] = tf; return tf
    }

    /** يضبط السمة من الإعدادات ويلوّن النافذة. */
    fun apply(a: Activity) {
        // Every apply resets to dark mode, whatever the mode was before.
        dark = true
        // The theme comes from the value Prefs.theme returns.
        theme = Prefs.theme(a)
        paintWindow(a)
    }

    /** معاينة سمة دون حفظها. */
    fun applyPreview(a: Activity, t: Int) {
        // Runs the full apply first so the saved settings are loaded, then overrides the theme and
        // repaints. The window is painted twice.
        apply(a)
        theme = t.coerceIn(0, styles.size - 1)
        paintWindow(a)
    }

    /** معاينة سمة ووضع (ليلي/فاتح) دون حفظهما. */
    fun applyPreview(a: Activity, t: Int, d: Boolean) {
        // Same as the two-argument preview, except that the mode is also overridden after apply
        // forced dark.
        apply(a)
        theme = t.coerceIn(0, styles.size - 1)
        dark = d
        paintWindow(a)
    }

    private fun paintWindow(a: Activity) {
        // Reads the "salli" preferences file. A missing "bgstyle" key stores -1 in bgStyle.
        val prefs = a.getSharedPreferences("salli", Context.MODE_PRIVATE)
        bgStyle = prefs.getInt("bgstyle", -1)
        // الوضع الهادئ: لون خلفية فقط بلا نقش
        val background: Drawable = if (prefs.getBoolean("calm", false)) {
            // Calm mode uses only the BG color, with no tile.
            ColorDrawable(BG)
        } else {
            try {
                val tile = themeTile(a)
                // themeTile returns null for theme 4. Together with the catch below, this means
                // the window always gets at least a plain BG color.
                if (tile != null) {
                    BitmapDrawable(a.resources, tile).apply { setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) }
                } else {
                    ColorDrawable(BG)
                }
            } catch (_: Exception) {
                ColorDrawable(BG)
            }
        }
        a.window.setBackgroundDrawable(background)
        // The status and navigation bars take the page color so they blend with the background.
        a.window.statusBarColor = BG
        a.window.navigationBarColor = BG
        // في الفاتح: أيقونات داكنة لشريط الحالة (وشريط التنقل من API 26)
        a.window.decorView.systemUiVisibility = if (!dark) {
            // In light mode the bars get dark icons. The navigation bar flag is set only from API
            // 26.
            if (Build.VERSION.SDK_INT >= 26) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else 0
    }

    /** يعيد تلوين صورة النقش: بكسلات اللون الأساسي تصير خلفية، والباقي لون النقش. */
    private fun pattern(a: Context): Bitmap? {
        // Returns null when the resource cannot be decoded.
        val src = BitmapFactory.decodeResource(a.resources, R.drawable.bg_pattern) ?: return null
        val n = src.width * src.height
        val px = IntArray(n)
        src.getPixels(px, 0, src.width, 0, 0, src.width, src.height)
        val base = Color.parseColor("#0F3D36")
        val ink = hexColor(if (dark) P.dPat else P.lPat)
        val bg = BG
        // Only pixels exactly equal to base, alpha included, become the page color. Every other
        // pixel, antialiased edges too, becomes the opaque pattern color.
        for (i in 0 until n) px[i] = if (px[i] == base) bg else ink
        // The recolored pixels are written to a new bitmap. src itself is not modified.
        return Bitmap.createBitmap(px, src.width, src.height, Bitmap.Config.ARGB_8888)
    }

    /** بلاطة الخلفية حسب السمة؛ لا بلاطة للسمة 4. */
    private fun themeTile(a: Context): Bitmap? = when (theme.coerceIn(0, 4)) {
        // Themes 1 to 3 get their own tile and theme 0 gets girih. Values above 4 clamp to 4.
        1 -> stripes(a)
        2 -> dots(a)
        3 -> rules(a)
        // No tile, so paintWindow falls back to a plain BG color.
        4 -> null
        else -> girih(a)
    }

    /**
     * alpha (0 to 255) is set after color, so it replaces the color's own alpha and makes the
     * pattern line faint over BG.
     */
    private fun line(a: Context, alpha: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = hexColor(if (dark) P.dPat else P.lPat)
        this.alpha = alpha
    }

    /** نجمة من مربعين متراكبين بزاوية 45° مع نقاط في الأركان. */
    private fun girih(a: Context): Bitmap {
        // Each tile generator first fills the bitmap with BG, so the tile is opaque and repeats
        // without gaps.
        val size = dp(a, 132)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(BG)
        val stroke = line(a, 150).apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(a, 2).toFloat()
        }
        val s = size.toFloat()
        // The first square's corners lie on a circle of radius 0.4 × size. The second copy, turned
        // 45°, has corners on the axes at 0.4 × size from the center, inside the 0.5 × size
        // half-width, so no point is clipped.
        val r = 0.4f * s
        // The same square is drawn unrotated and rotated 45° about the center. The two overlap
        // into an eight-pointed star.
        for (rot in intArrayOf(0, 45)) {
            canvas.save()
            val mid = s / 2f
            canvas.rotate(rot.toFloat(), mid, mid)
            val path = Path()
            for (k in 0 until 4) {
                // Corners at 45°, 135°, 225° and 315° make an axis-aligned square.
                val ang = Math.toRadians((k * 90 + 45).toDouble())
                val x = (r.toDouble() * Math.cos(ang)).toFloat() + mid
                val y = (r.toDouble() * Math.sin(ang)).toFloat() + mid
                if (k == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            canvas.drawPath(path, stroke)
            canvas.restore()
        }
        val dotPaint = line(a, 90)
        // Dots centered on the four corners show a quarter each. When tiles repeat, four quarters
        // meet as one full dot.
        for (x in intArrayOf(0, size)) {
            for (y in intArrayOf(0, size)) {
                canvas.drawCircle(x.toFloat(), y.toFloat(), dp(a, 2).toFloat(), dotPaint)
            }
        }
        return bmp
    }

    /** خطوط قطرية متصلة عبر البلاطات. */
    private fun stripes(a: Context): Bitmap {
        // A 34dp tile holding one diagonal direction.
        val size = dp(a, 34)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(BG)
        val paint = line(a, 70).apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(a, 2).toFloat()
        }
        val s = size.toFloat()
        // The main diagonal, from bottom-left to top-right.
        canvas.drawLine(0f, s, s, 0f, paint)
        // Copies of the diagonal shifted one tile up-left and down-right fill in the corners.
        // Lines then meet their neighbours seamlessly across tile edges.
        canvas.drawLine(-s, s, s, -s, paint)
        canvas.drawLine(0f, s * 2f, s * 2f, 0f, paint)
        return bmp
    }

    /**
     * One centered dot per 26dp tile, which makes a regular grid when repeated.
     */
    private fun dots(a: Context): Bitmap {
        val size = dp(a, 26)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(BG)
        val mid = size / 2f
        canvas.drawCircle(mid, mid, dp(a, 2).toFloat(), line(a, 120))
        return bmp
    }

    /** خط أفقي في منتصف البلاطة. */
    private fun rules(a: Context): Bitmap {
        val size = dp(a, 30)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(BG)
        val paint = line(a, 80).apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(a, 1).toFloat()
        }
        val s = size.toFloat()
        val mid = s / 2f
        canvas.drawLine(0f, mid, s, mid, paint)
        return bmp
    }

    /** أرقام عربية-هندية أو لاتينية، مع جزء بعد . أو : */
    private val NUM_RUN = Regex("([\\u0660-\\u0669]+(?:[.:][\\u0660-\\u0669]+)?)|([0-9]+(?:[.:][0-9]+)?)")
    /** رقم بأرقام عربية-هندية معزول بـ LRI/PDI ليثبت اتجاهه داخل النص العربي. */
    fun ar(n: Int): String = "\u2066" + arRaw(n) + "\u2069"
    /**
     * Every character of n's decimal string is used as an index into digits, so n must be
     * non-negative. Example: 25 gives "٢٥", with no isolation marks.
     */
    fun arRaw(n: Int): String = n.toString().map { digits[it - '0'] }.joinToString("")
    /**
     * Only ASCII digits are converted, and other characters pass through. The whole string is
     * wrapped in one LRI/PDI pair.
     */
    fun arText(s: String): String = s.map { if (it in '0'..'9') digits[it - '0'] else it }.joinToString("").let { "\u2066$it\u2069" }

    /** يلصق علامات الوقف بالكلمة السابقة بمسافة غير فاصلة. */
    fun keepWaqf(s: String): String {
        // U+062C with a space on each side gets a no-break space before it.
        val s2 = s.replace(" \u062c ", "\u00a0\u062c ")
        // A space before any mark in U+06D6..U+06ED becomes a no-break space, so a line never
        // breaks between a word and its mark.
        return Regex(" ([\u06d6-\u06ed])").replace(s2, "\u00a0\$1")
    }

    /** يعرض ﷺ بخط أميري العريض وبحجم أكبر. */
    fun sign(c: Context, s: CharSequence): CharSequence {
        // If U+FDFA is absent, the input is returned unchanged and no span object is made.
        val i = s.indexOf('\ufdfa')
        if (i < 0) return s
        val sb = android.text.SpannableString(s)
        // The scan starts at the first occurrence, so every U+FDFA in the text gets both spans.
        for (j in i until s.length) if (s[j] == '\ufdfa') {
            sb.setSpan(android.text.style.TypefaceSpan(amiri(c, true)), j, j + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // تكبير الرمز نسبةً إلى النص المحيط
            sb.setSpan(android.text.style.RelativeSizeSpan(1.4f), j, j + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }
    /**
     * Arabic-Indic digits zero to nine. The index is the digit value used by arRaw, arText and
     * clock.
     */
    val digits = charArrayOf('٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩')
    /** يعزل كل رقم من خانتين فأكثر بـ LRI/PDI. */
    fun fix(s: String) = NUM_RUN.replace(s) { m ->
        val v = m.value
        // A single digit is left as is. Longer runs such as "12", "١٢" or "10:30" are wrapped
        // whole, so a time or decimal stays in one direction.
        if (v.length == 1) v else "\u2066$v\u2069"
    }

    fun text(
        c: Context, s: String, size: Float, color: Int,
        bold: Boolean = false, serif: Boolean = false, center: Boolean = false, head: Boolean = false,
        display: Boolean = false, accent: Boolean = false, quran: Boolean = false, arabic: Boolean = false,
        italic: Boolean = false, underline: Boolean = false, digits: Boolean = false, wrap: Boolean = false,
    ) = TextView(c).apply {
        // The order matters: keepWaqf and fix work on plain strings, and sign runs last because
        // its result may be a Spannable. digits turns ASCII digits into Arabic-Indic first.
        text = sign(c, fix(keepWaqf(if (digits) s.map { if (it in '0'..'9') Ui.digits[it - '0'] else it }.joinToString("") else s)))
        textSize = size; setTextColor(color)
        // display and accent take the heading font as head does; quran and arabic take the serif.
        val serifFace = serif || quran || arabic
        typeface = if (head || display || accent) headFont(c) else if (serifFace) amiri(c, bold) else bodyFont(c, bold)
        // نضمن الوزن العريض عند الطلب لخطوط المتن.
        if (bold && !head && !serifFace || italic) setTypeface(typeface, (if (bold) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0))
        if (underline) paintFlags = paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
        if (wrap) setSingleLine(false)
        // ظل للعناوين فقط.
        if (head && shadow && color != TX) setShadowLayer(1f, dp(c, 2).toFloat(), dp(c, 2).toFloat(), INK)
        // The shadow uses the theme's INK, is offset 2dp right and down, and is only drawn for
        // headings when shadow is on and color differs from TX.
        if (center) gravity = Gravity.CENTER
        textDirection = View.TEXT_DIRECTION_RTL
        setLineSpacing(0f, 1.2f)
    }

    /**
     * The dark parameter hides the object's dark field. Here it only picks PANEL instead of PAPER
     * and does not change the mode.
     */
    fun card(c: Context, dark: Boolean = false) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        background = shape(c, if (dark) PANEL else PAPER)
        // Padding and vertical margins come from the current theme's St, read when the card is
        // built.
        val p = St.pad; setPadding(dp(c, p), dp(c, p), dp(c, p), dp(c, p))
        val g = St.gap
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            .apply { setMargins(0, dp(c, g), dp(c, 4), dp(c, g + 4)) }
    }

    fun pill(
        c: Context, label: String, fill: Int, ink: Int,
        h: Int = 46, size: Float = 15f, onClick: () -> Unit,
    ) = Button(c).apply {
        text = sign(c, fix(label)); isAllCaps = false
        textSize = size; setTextColor(ink)
        typeface = cairo(c); setTypeface(typeface, Typeface.BOLD)
        // زر بنص داكن على الذهب في ستايل الأزرار المجوّفة يبقى ملصقاً مملوءاً
        val btnStyle = if (St.btn == 1 && ink == ONGOLD) 3 else St.btn
        // Outlined buttons (style 1) showing ONGOLD text become style 3, which falls to the filled
        // sticker branch. Style 2 is a sticker with a 4dp stroke and 6dp shadow. Every branch uses
        // a 14dp radius.
        background = when (btnStyle) {
            // kind 1 draws a transparent frame, so fill is not painted and the button shows the
            // window behind it.
            1 -> shape(c, fill, 14, 3, 3, 1) // مجوّف
            2 -> shape(c, fill, 14, 4, 6, 0) // ملصق بحدّ وظل أثخن
            else -> shape(c, fill, 14, 3, 3, 0)
        }
        // Removing the state list animator stops Material buttons from adding their own press
        // elevation and shadow.
        stateListAnimator = null
        // ارتفاع ثابت بلا حد أدنى ولا حشو خط إضافي
        minHeight = 0; minimumHeight = 0; maxLines = 1
        includeFontPadding = false
        ellipsize = android.text.TextUtils.TruncateAt.END
        setPadding(dp(c, 6), 0, dp(c, 6), 0)
        // تصغير النص تلقائياً (من size حتى 9sp) ليتسع في الزر
        if (android.os.Build.VERSION.SDK_INT >= 26)
            // From API 26 the text shrinks in 1sp steps from size down to 9sp to fit the fixed
            // height. Older versions keep size and cut off with an ellipsis.
            setAutoSizeTextTypeUniformWithConfiguration(9, size.toInt(), 1, android.util.TypedValue.COMPLEX_UNIT_SP)
        // Full width with a fixed height of h dp.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(c, h))
        setOnClickListener { onClick() }
    }

    /** ملصق بزاويتين علويتين مقوّستين وظل مزاح. */
    fun stickerArch(
        c: Context, fill: Int, archDp: Int = 90, radiusDp: Int = 18,
        strokeDp: Int = 3, shadowDp: Int = 4,
    ): LayerDrawable {
        // Start from the default 90dp arch and 18dp radius; the arch is in layout pixels before
        // the drawable clips it.
        val a = dp(c, archDp).toFloat()
        val r = dp(c, radiusDp).toFloat()
        // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top two corners use the arch radius.
        val radii = floatArrayOf(a, a, a, a, r, r, r, r) // الزاويتان العلويتان بنصف قطر القوس
        val ink = GradientDrawable().apply { setColor(INK); cornerRadii = radii }
        val face = GradientDrawable().apply {
            setColor(fill); cornerRadii = radii
            setStroke(dp(c, strokeDp), INK)
        }
        val d = dp(c, shadowDp)
        // The face is inset right and bottom by the shadow size, which leaves an INK strip showing
        // there as an offset shadow.
        return LayerDrawable(arrayOf(ink, face)).apply { setLayerInset(1, 0, 0, d, d) }
    }

    /**
     * Default fill and ink are read when chip is called, so they follow the theme current at that
     * moment.
     */
    fun chip(c: Context, s: String, fill: Int = GOLD, ink: Int = INK, size: Float = 13f) =
        TextView(c).apply {
            text = sign(c, fix(s)); textSize = size
            // With outlined shapes (kind 1) the capsule is a transparent frame, so ONGOLD text
            // would sit on the page. The fill color is used for the text instead.
            setTextColor(if (St.kind == 1 && ink == ONGOLD) fill else ink); typeface = cairo(c); setTypeface(typeface, Typeface.BOLD)
            // كبسولة: نصف قطر كبير
            background = shape(c, fill, 999, 3, 3)
            // Right-to-left text direction, as in text.
            gravity = Gravity.CENTER; setPadding(dp(c, 14), dp(c, 4), dp(c, 14), dp(c, 4))
            textDirection = View.TEXT_DIRECTION_RTL
        }

    /**
     * The radiusDp and kind defaults are read from St at each call.
     */
    fun shape(
        c: Context, fill: Int, radiusDp: Int = St.radius, strokeDp: Int = 3,
        shadowDp: Int = 4, kind: Int = St.kind,
    ): Drawable = when (kind) {
        // زوايا مقصوصة
        3 -> CutDrawable(fill, INK, dp(c, strokeDp), dp(c, 12), dp(c, shadowDp))
        // The outline stroke is 1dp thicker than strokeDp. Neither fill nor shadowDp is used.
        1 -> LayerDrawable(arrayOf<Drawable>(GradientDrawable().apply {
            // مجوّف: إطار بلا تعبئة
            setColor(android.graphics.Color.TRANSPARENT); cornerRadius = dp(c, radiusDp).toFloat()
            // INK frame around a transparent center.
            setStroke(dp(c, strokeDp + 1), INK)
        }))
        // An outer filled shape with a stroke, and an INK frame 6dp inside it. The inner radius is
        // 3dp smaller but at least 1dp.
        2 -> LayerDrawable(arrayOf<Drawable>(
            // تعبئة بحدّ + إطار داخلي ثانٍ أدق
            GradientDrawable().apply { setColor(fill); cornerRadius = dp(c, radiusDp).toFloat(); setStroke(dp(c, strokeDp), INK) },
            GradientDrawable().apply { setColor(android.graphics.Color.TRANSPARENT); cornerRadius = dp(c, (radiusDp - 3).coerceAtLeast(1)).toFloat(); setStroke(dp(c, 1), INK) },
        )).apply { val gap = dp(c, 6); setLayerInset(1, gap, gap, gap, gap) }
        else -> sticker(c, fill, radiusDp, strokeDp, shadowDp)
    }

    /** ملصق: ظل بلون الحبر مزاح + سطح بحدّ. */
    fun sticker(
        c: Context, fill: Int, radiusDp: Int = 18, strokeDp: Int = 3, shadowDp: Int = 4,
    ): LayerDrawable {
        // With shadowDp 0 the face covers the INK layer completely and no shadow shows.
        val r = dp(c, radiusDp).toFloat()
        val shadow = GradientDrawable().apply { setColor(INK); cornerRadius = r }
        val face = GradientDrawable().apply {
            setColor(fill); cornerRadius = r
            setStroke(dp(c, strokeDp), INK)
        }
        val d = dp(c, shadowDp)
        // Layer 1 is the face. Its right and bottom insets uncover the INK layer beneath.
        return LayerDrawable(arrayOf(shadow, face)).apply {
            setLayerInset(1, 0, 0, d, d)   // الظل يظهر يميناً وأسفل بمقدار d
        }
    }

    /** مستطيل مدوّر بحدّ اختياري (2dp) عند stroke غير صفري. */
    fun round(color: Int, radiusDp: Int, c: Context, stroke: Int = 0) = GradientDrawable().apply {
        // stroke is a color, not a width. Any non-zero color draws a 2dp border; 0 means none.
        setColor(color)
        cornerRadius = dp(c, radiusDp).toFloat()
        if (stroke != 0) setStroke(dp(c, 2), stroke)
    }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel. Example: 2dp at density 2.75
     * is 5.5 + 0.5 = 6 px.
     */
    fun dp(c: Context, v: Int) =
        (v * c.resources.displayMetrics.density + 0.5f).toInt()

    /** رأس: أيقونة + نص عنوان في سطر واحد. */
    fun headRow(c: Context, kind: Int, label: String, size: Float, color: Int, iconDp: Int = 22): LinearLayout {
        // The icon is a square iconDp on each side with a 6dp end margin. The label is built
        // through text with head = true, so it uses the heading font.
        val row = LinearLayout(c); row.orientation = LinearLayout.HORIZONTAL; row.gravity = Gravity.CENTER_VERTICAL
        row.addView(NavIcon(c, kind, color),
            LinearLayout.LayoutParams(dp(c, iconDp), dp(c, iconDp)).apply { marginEnd = dp(c, 6) })
        row.addView(text(c, label, size, color, head = true))
        return row
    }

    /** مشاركة نص مع توقيع التطبيق. */
    fun share(c: Context, text: String) {
        // A fixed signature line is appended after a blank line. The chooser always lets the user
        // pick the target app.
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT,
                text + "\n\n\u2014 \u0645\u0646 \u062a\u0637\u0628\u064a\u0642 \u00ab\u0635\u0644\u0650\u0651 \u0639\u0644\u064a\u0647 \ufdfa\u00bb")
        c.startActivity(Intent.createChooser(intent, "\u0645\u0634\u0627\u0631\u0643\u0629"))
    }

    /** وقت بصيغة 12 ساعة من عدد الدقائق منذ منتصف الليل، مع ص/م. */
    fun clock(min: Int): String {
        // min is minutes since midnight and is expected to be in 0..1439.
        val h = min / 60
        val m = min % 60
        // Hour 0 and hour 12 both map to 12. Example: 750 gives h = 12, m = 30, so the result is
        // "١٢:٣٠ م". 65 gives "١:٠٥ ص".
        val h12 = h % 12
        // Minutes are written as two digits, tens and units. Only the number part is isolated with
        // LRI/PDI; the suffix stays outside it.
        return arText("${if (h12 == 0) 12 else h12}:${m / 10}${m % 10}") + " " + (if (h < 12) "ص" else "م")
    }

    /** مدة الفاصل بالعربية: ساعة/ساعتان/ساعات، ودقائق للأعداد 3–10 وإلا دقيقة. */
    fun intervalLabel(min: Int): String = when {
        // Exactly 60 and 120 get word forms with no numeral.
        min == 60 -> "ساعة"
        min == 120 -> "ساعتان"
        min % 60 == 0 && min / 60 in 3..10 -> ar(min / 60) + " ساعات"
        // Whole hours outside 3..10 use the singular. Example: 720 gives "١٢ ساعة", and 0 gives "٠
        // ساعة".
        min % 60 == 0 -> ar(min / 60) + " ساعة"
        // Minutes 3 to 10 use the plural. Every other count, such as 1, 2, 15 or 90, uses the
        // singular.
        min in 3..10 -> ar(min) + " دقائق"
        else -> ar(min) + " دقيقة"
    }

}
