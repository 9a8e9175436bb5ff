/*
 * Renders a dhikr entry as a 1080-pixel-wide PNG card and hands it to a share chooser. share calls
 * render to draw a patterned background, a rounded cream card sized to the text, a gold badge with
 * a lantern, the centered text, an optional note pill and a two-sided footer. save then writes
 * that bitmap to cache/shared/dhikr.png and returns the ShareProvider content URI for it. The
 * intent carries that URI both as EXTRA_STREAM and as ClipData with a read grant, and any failure
 * shows a toast.
 */
package com.calnovio.sallialayh

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.widget.Toast
import java.io.File
import kotlin.math.max

object ShareImage {

    private fun layout(text: String, p: TextPaint, width: Int, spacingMult: Float): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, p, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, spacingMult)
            .build()

    private fun textPaint(size: Float, color: Int, face: Typeface) =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = face
        }

    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        this.color = color
    }

    private fun stroke(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = width
        this.color = color
    }

    /** بطاقة الذكر مستديرة الحواف على خلفية تشكيلات هندسية */
    fun render(c: Context, t: Dhikr): Bitmap {
        // Canvas width is fixed; only the height H varies with content.
        val W = 1080
        val teal = Color.parseColor("#0F3D36")
        val ink = Color.parseColor("#06201C")
        val cream = Color.parseColor("#F6EBD0")
        val gold = Color.parseColor("#F2B632")

        val pad = 90f
        // 900 pixels for W 1080; the text layout below is 160 narrower, 740 pixels.
        val innerW = W - pad * 2                     // متّحد لجميع الحواشي

        // محتوى البطاقة
        val dhikrP = textPaint(if (t.text.length > 220) 42f else 52f, ink, Ui.amiri(c, true))
        // Wraps the text at 740 pixels; the font size chosen just above is 42 for texts over 220
        // characters, else 52.
        val dhikrL = layout(t.text, dhikrP, (innerW - 160).toInt(), 1.6f)

        val noteP = textPaint(40f, ink, Ui.lalezar(c))
        val hasNote = t.note.isNotEmpty()
        // The note's measured width plus 55 pixels of padding on each side; zero when there is no
        // note.
        val pillW = if (hasNote) (noteP.measureText(t.note) + 110).toInt() else 0

        val blessP = textPaint(44f, ink, Ui.lalezar(c)).apply { textAlign = Paint.Align.RIGHT }
        val byP = textPaint(32f, ink, Typeface.create(Ui.cairo(c), Typeface.BOLD)).apply { textAlign = Paint.Align.LEFT }

        // ارتفاع البطاقة حسب المحتوى
        val topAreaH = 170f
        // A 50-pixel gap plus the 84-pixel pill height.
        val pillArea = if (hasNote) 50 + 84 else 0
        val blessBandH = 80 + 60f                    // التبليغ + المُهدي
        val bottomPad = 60f
        // Example with a note: 170 + 134 + 140 + 60 = 504 plus the text height, so any text under
        // 496 pixels tall hits the 1000 minimum below.
        val cardIntrinsic = topAreaH + dhikrL.height + pillArea + blessBandH + bottomPad
        val cardH = max(cardIntrinsic, 1000f)        // حدّ أدنى لارتفاع البطاقة
        val shadow = 24f
        // Adds 190 pixels around the card, and top below centers it, e.g. cardH 1000 gives H 1190
        // and top 95.
        val H = (cardH + 100 + 90).toInt()

        val left = pad
        val right = W - pad
        val top = (H - cardH) / 2f
        val bottom = top + cardH

        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)

        // خلفية بتشكيل هندسي مكرّر: مربّعان متراكبان أحدهما مُدار ٤٥°
        cv.drawColor(teal)
        // Motif centers repeat every 128 pixels in both directions, starting one tile outside the
        // bitmap so edge motifs are cut rather than missing.
        val tile = 64f
        val lozenge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 5f; color = Color.parseColor("#1A5249")
        }
        var row = -tile
        while (row < H + tile) {
            var col = -tile
            while (col < W + tile) {
                // A 68-pixel square, then the same square rotated 45 degrees about its center;
                // save and restore keep the rotation from affecting later drawing.
                cv.drawRect(col - 34f, row - 34f, col + 34f, row + 34f, lozenge)
                cv.save(); cv.rotate(45f, col, row)
                cv.drawRect(col - 34f, row - 34f, col + 34f, row + 34f, lozenge)
                cv.restore()
                col += tile * 2
            }
            row += tile * 2
        }

        // ظلّ البطاقة ثم اللوحة
        val round = 56f
        // The shadow is the card rectangle offset 24 pixels down and right, drawn first so the
        // cream card covers all but its lower right edge.
        cv.drawRoundRect(RectF(left + shadow, top + shadow, right + shadow, bottom + shadow), round, round, fill(ink))
        cv.drawRoundRect(RectF(left, top, right, bottom), round, round, fill(cream))
        cv.drawRoundRect(RectF(left, top, right, bottom), round, round, stroke(ink, 10f))

        // فانوس على الحافة العلوية
        val badgeR = 100f
        val cx = W / 2f
        // Centered on the card's top edge, so half the badge overlaps the card.
        cv.drawCircle(cx, top, badgeR, fill(gold))
        cv.drawCircle(cx, top, badgeR, stroke(ink, 10f))
        // A missing or failing lantern drawable is ignored so the card still renders; the icon is
        // 74 by 92 pixels, starting 26 above the card edge.
        try {
            val lanternTop = top - 26
            c.getDrawable(R.drawable.lantern)?.run {
                setBounds((cx - 37).toInt(), lanternTop.toInt(), (cx + 37).toInt(), (lanternTop + 92).toInt())
                draw(cv)
            }
        } catch (e: Exception) {
        }

        // الذكر يتوسّط المساحة بين الفانوس والتذييل، بهامش لا يقلّ عن 30
        val midGap = if (hasNote) 34f + 100 else 0f
        // Centers the text between the 110-pixel header and the footer band, minus the note area;
        // without a note, cardH 1000 and text height 300 give (1000 - 110 - 140 - 300) / 2 = 225,
        // so the text starts 335 below top, while tall texts get the 30 minimum.
        val dhikrY = top + 110f +
            ((bottom - top - 110f - blessBandH - dhikrL.height - midGap) / 2f)
                .coerceAtLeast(30f)
        // An x offset of 170 plus the 740-wide layout leaves 170 on each side of the 1080 canvas.
        cv.save(); cv.translate(85f + 85f, dhikrY); dhikrL.draw(cv); cv.restore()

        // y tracks the bottom of what is drawn so the pill follows the text.
        var y = dhikrY + dhikrL.height
        if (hasNote) {
            y += 50
            val pw = pillW.toFloat()
            // Pill centered on cx; 84 tall with radius 42, so its ends are full semicircles.
            val pillLeft = cx - pw / 2f
            val pillRight = pillLeft + pw
            val pillBottom = y + 84
            val pillRound = 42f
            // ظلّ الكبسولة بإزاحة صغيرة
            val sh = 8f
            cv.drawRoundRect(RectF(pillLeft + sh, y + sh, pillRight + sh, pillBottom + sh), pillRound, pillRound, fill(ink))
            cv.drawRoundRect(RectF(pillLeft, y, pillRight, pillBottom), pillRound, pillRound, fill(gold))
            cv.drawRoundRect(RectF(pillLeft, y, pillRight, pillBottom), pillRound, pillRound, stroke(ink, 7f))
            val pp = TextPaint(noteP).apply { textAlign = Paint.Align.CENTER }
            // A baseline 58 below the pill top places the 40-pixel note near mid-height.
            cv.drawText(t.note, cx, y + 58, pp)
        }

        // تذييل البطاقة: يمين صلِّ عليه ﷺ — يسار التوقيع
        val sig = bottom - bottomPad
        // يمين صلِّ عليه ﷺ
        cv.drawText("\u0635\u0644\u0650\u0651 \u0639\u0644\u064a\u0647 \ufdfa", right - 64f, sig, blessP)
        // يسار التوقيع
        val byPP = TextPaint(byP).apply { textAlign = Paint.Align.LEFT }
        // Both footer strings share one baseline 60 above the card bottom, inset 64 from the
        // card's right and left edges, with their alignment anchoring them to those insets.
        cv.drawText("By : Adel R. Farouk", left + 64f, sig, byPP)

        return bmp
    }

    /**
     * Always writes the same file name, so each share overwrites the previous image; the returned
     * URI is one ShareProvider resolves back to this file.
     */
    fun save(c: Context, bmp: Bitmap): Uri {
        val dir = File(c.cacheDir, "shared").apply { mkdirs() }
        val file = File(dir, "dhikr.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return ShareProvider.uriFor("dhikr.png")
    }

    fun share(c: Context, t: Dhikr) {
        try {
            // The file is fully written before the intent goes out, since the receiving app reads
            // it through the provider.
            val uri = save(c, render(c, t))
            val send = Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
            // ClipData يمنح صلاحية القراءة للتطبيق المختار في المشاركة
            send.clipData = ClipData.newRawUri("", uri)
            // Grants the chosen app read access to the URI for this intent.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets this start from a context that is not an Activity.
            c.startActivity(
                Intent.createChooser(send, "مشاركة كصورة").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            // بدلاً من سقوط عنيف: تنبيه المستخدم
            Toast.makeText(c, "تعذّرت مشاركة الصورة، جرّب مشاركة النص", Toast.LENGTH_LONG).show()
        }
    }
}
