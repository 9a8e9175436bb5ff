/*
 * Picks a NavIcon kind number from the emoji at the start of a label and wraps that icon in a
 * square nav tile. kind trims the label and tests prefixes in a fixed order, so several emoji map
 * to one kind and anything unmatched falls to 5. tile builds the icon view for a kind inside a
 * sticker-backed FrameLayout.
 */
package com.calnovio.sallialayh

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout

/**
 * Maps a leading emoji to a vector icon kind drawn by [NavIcon], and builds
 * nav tiles around those icons ([tile]).
 */
object Glyphs {

    /* Picks the icon kind from the first emoji of [icon]; blank or unknown gives 5. */
    fun kind(icon: String): Int {
        // Trimming lets leading spaces pass, and only the prefix is checked, so "  📿 text" still
        // gives 1; an empty or blank label matches nothing and returns 5.
        val n = icon.trim()
        return when {
            n.startsWith("\uD83D\uDCFF") -> 1   // 📿 prayer beads
            n.startsWith("\uD83E\uDDED") -> 14  // 🧭 compass
            // Emoji in the basic plane are checked as one UTF-16 char, while the others are
            // two-char surrogate pairs.
            n.startsWith("\u2696") -> 15        // ⚖ balance scale
            n.startsWith("\uD83D\uDCC5") -> 16  // 📅 calendar
            n.startsWith("\u270D") -> 17        // ✍ writing hand
            n.startsWith("\uD83D\uDD6F") -> 18  // 🕯 candle
            n.startsWith("\uD83D\uDD0D") -> 19  // 🔍 magnifier
            n.startsWith("\uD83D\uDCD6") -> 12
            n.startsWith("\uD83D\uDCDC") -> 12
            n.startsWith("\uD83D\uDCDA") -> 12
            n.startsWith("\uD83C\uDFA7") -> 13
            n.startsWith("\uD83D\uDD0A") -> 13
            n.startsWith("\uD83D\uDC63") -> 10
            n.startsWith("\uD83E\uDD4E") -> 10
            n.startsWith("\uD83D\uDDE3") -> 10  // 🗣 speaking head
            n.startsWith("\uD83D\uDC42") -> 10  // 👂 ear
            n.startsWith("\uD83E\uDD81") -> 10
            n.startsWith("\uD83E\uDDFF") -> 10
            n.startsWith("\uD83D\uDC64") -> 10  // 👤 silhouette
            n.startsWith("\uD83C\uDF31") -> 6   // 🌱 seedling
            n.startsWith("\uD83C\uDF3F") -> 6
            n.startsWith("\uD83C\uDF3E") -> 6
            n.startsWith("\uD83C\uDF37") -> 6
            n.startsWith("\uD83C\uDF39") -> 6
            n.startsWith("\uD83D\uDD4A") -> 7   // 🕊 dove
            n.startsWith("\uD83E\uDD1D") -> 7
            n.startsWith("\uD83D\uDC9B") -> 7
            n.startsWith("\uD83E\uDD32") -> 7
            n.startsWith("\uD83D\uDCA7") -> 8   // 💧 droplet
            n.startsWith("\uD83C\uDF19") -> 9   // 🌙 crescent moon
            n.startsWith("\uD83C\uDF1F") -> 3   // 🌟 star
            n.startsWith("\uD83C\uDF1D") -> 3
            n.startsWith("\uD83D\uDD10") -> 11
            n.startsWith("\uD83D\uDEE1") -> 11
            n.startsWith("\u2694") -> 11
            n.startsWith("\uD83D\uDC8D") -> 11
            n.startsWith("\uD83D\uDD11") -> 11
            // The house gives 0, which is kept apart from the default 5.
            n.startsWith("\uD83C\uDFE0") -> 0   // 🏠 house
            else -> 5
        }
    }

    /**
     * A nav tile: a sticker background holding one icon kind, drawn at
     * 60% of [sizeDp] and centred.
     */
    fun tile(c: Context, kind: Int, sizeDp: Int, tint: Int, fill: Int = Ui.SOFT): FrameLayout {
        return FrameLayout(c).apply {
            background = Ui.sticker(c, fill, 12, 2, 3)
            // The icon side is sizeDp * 6 / 10 in integer maths, so a sizeDp of 44 gives a 26 dp
            // icon inside a 44 dp tile.
            addView(NavIcon(c, kind, tint),
                FrameLayout.LayoutParams(Ui.dp(c, sizeDp * 6 / 10), Ui.dp(c, sizeDp * 6 / 10), Gravity.CENTER))
            // The tile sets LinearLayout params on itself, so it is sized to fit a LinearLayout
            // parent.
            layoutParams = android.widget.LinearLayout.LayoutParams(Ui.dp(c, sizeDp), Ui.dp(c, sizeDp))
        }
    }
}
