/*
 * Computes one day's prayer times on the device from the sun's position. julian turns the calendar
 * day into a Julian date, and sun derives the solar declination and a time correction from it.
 * times then places Dhuhr at solar noon and offsets every other prayer by an hour angle from
 * hourAngle. Each Params holds the Fajr and Isha depression angles and the Asr shadow factor. hhmm
 * formats the results as wrapped HH:mm strings.
 */
package com.calnovio.sallialayh

import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/** Prayer times computed on-device. */
object PrayerCalc {
    class Params(val fajr: Double, val isha: Double, val asrFactor: Double)
    val EGYPT = Params(19.5, 17.5, 1.0)

    /**
     * Unlisted codes fall back to EGYPT, and several codes share identical angles.
     */
    fun paramsFor(method: Int): Params = when (method) {
        2 -> Params(15.0, 15.0, 1.0)
        1 -> Params(18.0, 18.0, 1.0)
        3 -> Params(18.0, 17.0, 1.0)
        4 -> Params(18.5, 0.0, 1.0)    // no Isha angle: Isha follows Maghrib
        8 -> Params(18.0, 17.0, 1.0)
        9 -> Params(18.0, 17.5, 1.0)
        10 -> Params(18.0, 17.0, 1.0)
        13 -> Params(18.0, 17.0, 1.0)
        16 -> Params(18.2, 18.2, 1.0)
        else -> EGYPT
    }

    /**
     * Converts a Gregorian date to the Julian date at 0h UT. January and February count as months
     * 13 and 14 of the prior year, so the leap day ends the year, and b applies the century
     * leap-year correction.
     */
    private fun julian(day: Calendar): Double {
        var y = day.get(Calendar.YEAR); var m = day.get(Calendar.MONTH) + 1; val d = day.get(Calendar.DAY_OF_MONTH)
        if (m <= 2) { y -= 1; m += 12 }
        val a = y / 100; val b = 2 - a + a / 4
        return floor(365.25 * (y + 4716)).toInt() + floor(30.6001 * (m + 1)).toInt() + d + b - 1524.5
    }

    private fun sun(jd: Double): Pair<Double, Double> {
        // d counts days since the J2000.0 epoch. g is the mean anomaly, q the mean longitude, l
        // the apparent ecliptic longitude and e the obliquity, all in degrees before conversion.
        val d = jd - 2451545.0
        val g = Math.toRadians((357.529 + 0.98560028 * d) % 360)
        val q = (280.459 + 0.98564736 * d) % 360
        val l = Math.toRadians((q + 1.915 * sin(g) + 0.020 * sin(2 * g)) % 360)
        val e = Math.toRadians(23.439 - 0.00000036 * d)
        val dec = Math.toDegrees(asin(sin(e) * sin(l)))
        var ra = Math.toDegrees(atan2(cos(e) * sin(l), cos(l)))
        // ra now holds mean longitude minus right ascension in hours, which is how far the true
        // sun runs ahead of or behind the mean sun. Wrapping it to ±12 stops a 360° jump from
        // adding a whole day.
        ra = (q / 15.0) - (ra / 15.0)
        if (ra > 12) ra -= 24; if (ra < -12) ra += 24
        return dec to ra
    }

    private fun hourAngle(alt: Double, lat: Double, decl: Double): Double? {
        val cosH = (sin(Math.toRadians(alt)) - sin(Math.toRadians(lat)) * sin(Math.toRadians(decl))) /
                (cos(Math.toRadians(lat)) * cos(Math.toRadians(decl)))
        // A cosH outside [-1, 1] means the sun never reaches alt that day, as in polar day or
        // night or a twilight angle too deep, so there is no time to return.
        if (cosH > 1 || cosH < -1) return null
        return Math.toDegrees(acos(cosH)) / 15.0
    }

    private fun asrAngle(lat: Double, decl: Double, factor: Double): Double {
        // The noon shadow of an object is tan(|lat−decl|) times its length. Asr is when the shadow
        // has grown by factor lengths, and the sun's altitude at that moment is atan(1/shadow).
        val shadow = factor + tan(Math.toRadians(abs(lat - decl)))
        return Math.toDegrees(atan(1.0 / shadow))
    }

    private fun hhmm(hours: Double): String {
        // Wraps only once, so the input must lie in (-24, 48); for example, -1.5 becomes 22:30.
        // Rounding 23.999 gives 1440 minutes, which % 24 turns into 00:00.
        var x = hours; if (x < 0) x += 24; if (x >= 24) x -= 24
        val total = Math.round(x * 60).toInt()
        return "%02d:%02d".format(Locale.US, (total / 60) % 24, total % 60)
    }

    /** Times (HH:mm) for [day] at [lat]/[lon], or null when the sun never reaches a needed angle. */
    fun times(day: Calendar, lat: Double, lon: Double, p: Params = EGYPT): LinkedHashMap<String, String>? {
        // Moving the Julian date back by lon/360 of a day evaluates the sun at local midnight for
        // that longitude.
        val (decl, ra) = sun(julian(day) - lon / 360.0)
        // Dhuhr in local clock hours is 12, minus the correction and lon/15, plus the zone offset
        // at that instant, DST included. For example, lon 31.2 with zero correction and a +2 h
        // zone gives 11.92, which prints as 11:55.
        val dhuhr = 12.0 - ra - lon / 15.0 + day.timeZone.getOffset(day.timeInMillis) / 3_600_000.0

        // Any missing hour angle makes the whole day null.
        val fajrH = hourAngle(-p.fajr, lat, decl) ?: return null
        val maghribH = hourAngle(-0.833, lat, decl) ?: return null
        val asrH = hourAngle(asrAngle(lat, decl, p.asrFactor), lat, decl) ?: return null
        // Without an Isha angle, Isha falls 1.5 h after Maghrib.
        val ishaH = if (p.isha <= 0.0) null else hourAngle(-p.isha, lat, decl) ?: return null

        val m = LinkedHashMap<String, String>()
        m["Fajr"] = hhmm(dhuhr - fajrH)
        // Sunrise mirrors Maghrib around noon, and both use the -0.833° horizon altitude.
        m["Sunrise"] = hhmm(dhuhr - maghribH)
        m["Dhuhr"] = hhmm(dhuhr)
        m["Asr"] = hhmm(dhuhr + asrH)
        val maghrib = dhuhr + maghribH
        m["Maghrib"] = hhmm(maghrib)
        m["Isha"] = if (ishaH != null) hhmm(dhuhr + ishaH) else hhmm(maghrib + 1.5)
        return m
    }
}
