/*
 * Reads and writes app settings in the private "salli" SharedPreferences, with one getter
 * returning its default and one setter per setting. Setters use apply, so writes reach disk
 * asynchronously, while later reads in the same process see the new value at once.
 */
package com.calnovio.sallialayh

import android.content.Context
import android.content.SharedPreferences

/** Preferences kept in the "salli" store. */
object Prefs {
    fun sp(c: Context): SharedPreferences = c.applicationContext.getSharedPreferences("salli", Context.MODE_PRIVATE)

    fun enabled(c: Context) = sp(c).getBoolean("enabled", false)
    fun setEnabled(c: Context, v: Boolean) = sp(c).edit().putBoolean("enabled", v).apply()

    fun interval(c: Context) = sp(c).getInt("interval", 15)
    fun setInterval(c: Context, v: Int) = sp(c).edit().putInt("interval", v).apply()

    fun sound(c: Context) = sp(c).getBoolean("sound", true)
    fun setSound(c: Context, v: Boolean) = sp(c).edit().putBoolean("sound", v).apply()

    // Quiet hours
    fun quiet(c: Context) = sp(c).getBoolean("quiet", false)
    fun setQuiet(c: Context, v: Boolean) = sp(c).edit().putBoolean("quiet", v).apply()

    /** Quiet-hours start/end as minutes-of-day (e.g. 23:00 → 1380, 06:00 → 360). */
    fun qStart(c: Context) = sp(c).getInt("qStart", 23 * 60)
    fun setQStart(c: Context, v: Int) = sp(c).edit().putInt("qStart", v).apply()
    /**
     * With the defaults the quiet window crosses midnight, since the start of 1380 exceeds the end
     * of 360; anything reading these values has to allow a start later than the end.
     */
    fun qEnd(c: Context) = sp(c).getInt("qEnd", 6 * 60)
    fun setQEnd(c: Context, v: Int) = sp(c).edit().putInt("qEnd", v).apply()

    /**
     * nextAt reads 0 until a value has been stored.
     */
    fun nextAt(c: Context) = sp(c).getLong("nextAt", 0L)
    fun setNextAt(c: Context, v: Long) = sp(c).edit().putLong("nextAt", v).apply()
}
