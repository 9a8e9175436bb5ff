/*
 * Shows the direction of the Kaaba from the saved location as a rotating compass dial, with the
 * distance to Makkah in kilometres. The screen is built once from the saved latitude and
 * longitude. Sensor readings are turned into a device heading, smoothed in applyAzimuth, then
 * passed to the Compass view and the text lines. If no location is saved, the screen only offers a
 * city picker, which saves the choice and recreates the activity. Sensors are registered only
 * between onResume and onPause.
 */
package com.calnovio.sallialayh

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** بوصلة القبلة: اتجاه الجهاز من Rotation Vector أو من التسارع والمغناطيس،
 *  مع تنعيم بسيط للإبرة. */
class QiblaActivity : Activity(), SensorEventListener {

    /**
     * Assigned in onCreate before build(), because build() and onResume both read the sensors it
     * returns.
     */
    private lateinit var sm: SensorManager

    /**
     * The rotation vector is preferred; accel and mag are used only when it is absent. Any of the
     * three may be null on a device without that sensor.
     */
    private var rotVec: Sensor? = null
    private var accel: Sensor? = null
    private var mag: Sensor? = null

    private var compass: Compass? = null
    /**
     * Smoothed device heading in degrees, kept in [0, 360) once sensor readings start.
     */
    private var az = 0f
    /**
     * Qibla bearing from north for the saved place. It stays 0 when no location is saved.
     */
    private var bearingDeg = 0f
    /** Magnetic declination at the saved place, added to the compass heading to give true north. */
    private var decl = 0f
    private var live: TextView? = null
    private var degLine: TextView? = null

    /**
     * Latest accelerometer and magnetometer readings. The two flags record whether each has
     * arrived, since a rotation matrix needs both.
     */
    private var gravity = FloatArray(3)
    private var magnetic = FloatArray(3)
    private var hasMag = false
    private var hasGravity = false
    /**
     * 3×3 rotation matrix and the azimuth/pitch/roll output of getOrientation. Both are reused for
     * every event to avoid allocating.
     */
    private val rmat = FloatArray(9)
    private val ori = FloatArray(3)

    // صار فيه قياس أول لاتجاه الجهاز.
    private var hasHeading = false

    private fun dpToPx(v: Int) = Ui.dp(this, v)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        Ui.apply(this)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Forces right-to-left layout for the whole window, so rows are laid out from the right.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL

        sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        rotVec = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        // Must come after the sensor lookups, because build() decides whether to show the
        // no-compass card from them.
        build()
    }

    private fun build() {
        val c = this
        val lat = Prefs.lat(c); val lon = Prefs.lon(c)

        val root = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(12))
        }

        // header
        val head = LinearLayout(c).apply { setGravity(Gravity.CENTER_VERTICAL) }
        head.addView(Ui.text(c, "القبلة", 30f, Ui.TITLE, bold = true).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        head.addView(Button(c).apply {
            text = "رجوع"
            isAllCaps = false
            textSize = 14f
            stateAnimatorNone()
            setTextColor(Ui.ONGOLD)
            background = Ui.sticker(c, Ui.GOLD, 12, 2, 2)
            setPadding(dpToPx(18), 0, dpToPx(18), 0)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(38))
            setOnClickListener { finish() }
        })
        root.addView(head)
        root.addView(Ui.text(c, "اتجاه الكعبة من مكانك", 13f, Ui.SUB).apply {
            setPadding(0, dpToPx(2), 0, dpToPx(6))
        })

        // With no saved location, the else branch builds only a prompt. compass, live and degLine
        // then stay null, and the safe calls in applyAzimuth and updateLines update nothing.
        if (lat != null && lon != null) {
            val qb = bearing(lat, lon).toFloat()
            bearingDeg = qb
            decl = GeomagneticField(lat.toFloat(), lon.toFloat(), 0f, System.currentTimeMillis())
                .declination

            val place = Prefs.place(c).ifEmpty { "موقعك" }
            val card = Ui.card(c, true)
            // الرقم الكبير فقط (يُحدّث مع الإبرة في updateLines).
            val degLabel = Ui.text(c, "", 20f, Ui.CREAM, true, true, true).apply {
                setPadding(0, dpToPx(10), 0, 0)
            }
            card.addView(Ui.text(c, place, 15f, Ui.GOLD, wrap = true))
            compass = Compass(c).also { cmp ->
                cmp.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(272)).apply {
                    topMargin = dpToPx(10)
                }
                card.addView(cmp)
            }
            // Kept in a field so updateLines can rewrite the bearing text on every heading change.
            degLine = degLabel
            card.addView(degLabel)
            live = Ui.text(c, "", 14f, Ui.MUTED, wrap = true).apply {
                setPadding(0, dpToPx(6), 0, 0)
            }
            card.addView(live)
            // المسافة إلى مكة محسوبة من الإحداثيات
            val km = km(lat, lon)
            card.addView(Ui.text(c, "بُعدك عن مكة المكرمة: ${Ui.ar(km)} كم", 13f, Ui.GOLD, wrap = true).apply {
                setPadding(0, dpToPx(8), 0, 0)
            })
            root.addView(card)

            // نصيحة معايرة البوصلة.
            val tips = Ui.card(c)
            tips.addView(Ui.text(c, "لو السهم بيروح وييجي", 18f, Ui.TX, bold = true))
            tips.addView(Ui.text(c,
                "حرّك الموبايل في الهوا على شكل ٨ مرة أو مرتين عشان البوصلة تتظبط، وبعّد الموبايل عن أي حديد أو مغناطيس. حطّ الموبايل على سطح مستوي وانت بتقرا.",
                14f, Ui.TX).apply {
                setPadding(0, dpToPx(8), 0, 0)
                setLineSpacing(0f, 1.3f)
            })
            root.addView(tips)

            // A heading can come from the rotation vector alone, or from the accelerometer and
            // magnetometer together. One of the last two alone is not enough.
            val hasCompass = rotVec != null || (accel != null && mag != null)
            // مافي حساسات بوصلة: نثبّت الإبرة ونعرض زاوية القبلة كرقم.
            if (!hasCompass) {
                // Without sensors, applyAzimuth is never called, so the dial is drawn once at this
                // fixed heading. The live heading line is hidden.
                az = QiblaActivity.fakeAzimuth ?: 0f
                compass?.azimuth = az
                compass?.invalidate()
                live?.visibility = View.GONE
                val fake = Ui.card(c).apply {
                    addView(Ui.text(c, "موبايلك مش فيه بوصلة", 18f, Ui.TX, bold = true))
                    addView(Ui.text(c,
                        "اتجاه القبلة من مكانك ${Ui.ar(bearingDeg.toInt())}° من الشمال. تقدر تجيبه بأي بوصلة أو تطبيق بوصلة، والسهم فوق ثابت على الرقم ده.",
                        14f, Ui.TX).apply {
                        setPadding(0, dpToPx(8), 0, 0)
                        setLineSpacing(0f, 1.3f)
                    })
                }
                root.addView(fake)
            }

            root.addView(Ui.text(c, "By : Adam R. Salem", 13f, Ui.TITLE, wrap = true).apply {
                setPadding(0, dpToPx(14), 0, dpToPx(6))
                textDirection = View.TEXT_DIRECTION_LTR
            })
            setContentView(ScrollView(c).apply { addView(root) })
            // Fills the bearing text and status line before the first sensor event arrives.
            updateLines()
        } else {
            val card = Ui.card(c, true)
            card.addView(Ui.text(c, "محتاجين نعرف مكانك الأول", 22f,
                Ui.GOLD, bold = true, wrap = true))
            card.addView(Ui.text(c,
                "اختار مدينتك أو خلّي التطبيق يحدد موقعك من تبويب المواقيت، وبعدها اتجاه القبلة يتحسب على طول.",
                15f, Ui.CREAM, wrap = true).apply {
                setPadding(0, dpToPx(10), 0, 0)
                setLineSpacing(0f, 1.3f)
            })
            // pickCity saves the chosen city and recreates the activity, so build() runs again and
            // takes the location branch.
            card.addView(Ui.pill(c, "اختار مدينتي", Ui.GOLD, Ui.ONGOLD,
                44, 15f) { pickCity() }
                .apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dpToPx(12) })
            root.addView(card)
            setContentView(ScrollView(c).apply { addView(root) })
        }
    }

    /**
     * Removes the default press animator and zeroes both minimum heights, so the 38dp height set
     * in the layout params is not raised by the button's default minimum.
     */
    private fun Button.stateAnimatorNone() {
        stateListAnimator = null
        minHeight = 0
        minimumHeight = 0
    }

    private fun pickCity() {
        val names = PrayerTimes.cities.map { it.name }.toTypedArray()
        AlertDialog.Builder(this).setTitle("اختار المدينة")
            .setItems(names) { _, which ->
                val city = PrayerTimes.cities[which]
                // The city's method is saved with its coordinates. recreate() then rebuilds the
                // screen from the new preferences.
                Prefs.setPlace(this, city.lat, city.lon, city.name, city.method)
                recreate()
            }.setNegativeButton("إلغاء", null).show()
    }

    /**
     * Refreshes the bearing line and the status line from az and bearingDeg. It is called after
     * every heading update.
     */
    private fun updateLines() {
        val deg = "القبلة على ${Ui.ar(bearingDeg.toInt())}° من الشمال"
        degLine?.text = deg
        // Uses the shortest signed arc, so headings of 358° and a bearing of 2° count as 4° apart,
        // not 356°.
        val delta = abs(angleDiff(az, bearingDeg))
        // نعتبر الموبايل متجه للقبلة لو الفرق ±6° أو أقل.
        val locked = delta <= 6f
        live?.text = if (locked) "✓ انت متجه للقبلة"
                     else "اتجاه الموبايل دلوقتي: ${Ui.ar((az % 360f + 360f).toInt() % 360)}°"
        live?.setTextColor(if (locked) Ui.OK else Ui.MUTED)
    }

    override fun onResume() {
        super.onResume()
        try {
            // Registers the rotation vector if present. Otherwise it registers the accelerometer
            // and magnetometer pair, so the two heading sources are never mixed. Failures to
            // register are ignored, and the dial then stays where it is.
            rotVec?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
            if (rotVec == null) {
                accel?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
                mag?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
            }
        } catch (_: Exception) {}
    }

    /**
     * Unregistering here stops sensor delivery and screen updates while the activity is not
     * visible.
     */
    override fun onPause() { super.onPause(); try { sm.unregisterListener(this) } catch (_: Exception) {} }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(e: SensorEvent?) {
        if (e == null) return
        try {
            when (e.sensor.type) {
                Sensor.TYPE_ROTATION_VECTOR -> {
                    // ori[0] from getOrientation is the magnetic azimuth in radians in [-π, π].
                    // Adding decl turns it to true north; adding 360 and taking the remainder maps
                    // it to [0, 360). For example, -90° with no declination becomes 270°.
                    SensorManager.getRotationMatrixFromVector(rmat, e.values)
                    SensorManager.getOrientation(rmat, ori)
                    val azRaw = (Math.toDegrees(ori[0].toDouble()).toFloat() + decl + 360f) % 360f
                    applyAzimuth(azRaw)
                }
                Sensor.TYPE_ACCELEROMETER -> {
                    // Each reading is copied so the latest value of one sensor is still available
                    // when the other sensor's event arrives.
                    gravity = e.values.clone(); hasGravity = true
                    fromAccelMag()
                }
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    magnetic = e.values.clone(); hasMag = true
                    fromAccelMag()
                }
            }
        } catch (_: Exception) {}
    }

    private fun fromAccelMag() {
        // Does nothing until at least one reading from each sensor has arrived.
        if (!hasGravity || !hasMag) return
        // getRotationMatrix returns false when it cannot build a matrix from the two vectors. That
        // pair is skipped and az stays unchanged.
        if (!SensorManager.getRotationMatrix(rmat, null, gravity, magnetic)) return
        SensorManager.getOrientation(rmat, ori)
        val azRaw = (Math.toDegrees(ori[0].toDouble()).toFloat() + decl + 360f) % 360f
        applyAzimuth(azRaw)
    }

    /** تنعيم اتجاه الجهاز بمرشّح بسيط على أقصر قوس. */
    private fun applyAzimuth(azRaw: Float) {
        // The first reading is taken directly. Smoothing it from the initial 0 would make the
        // needle sweep in from north.
        if (az == 0f && !hasHeading) {
            // أول قراءة: نأخذها كما هي.
            az = azRaw
            hasHeading = true
        } else {
            // أقصر قوس + مرشّح بمعامل 0.22
            val d = angleDiff(az, azRaw)
            val LPF = 0.22f
            val next = (az + d * LPF + 360f) % 360f
            az = next
            hasHeading = true
        }
        // The view redraws from its own azimuth field, so the value must be copied there before
        // invalidate().
        compass?.azimuth = az
        compass?.invalidate()
        updateLines()
    }

    /** الفرق بين زاويتين: موجب = مع الساعة، سالب = ضد. يُلف بين -180 و 180. */
    private fun angleDiff(a: Float, b: Float): Float {
        // Kotlin's % keeps the sign of b - a, so d lies in (-360, 360) and the two checks fold it
        // into [-180, 180]. For example, a = 350 and b = 10 gives -340, then 20, which means 20°
        // clockwise.
        var d = (b - a) % 360f
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        return d
    }

    /**
     * An inner class, so it reads bearingDeg and dpToPx from the activity. Only azimuth is set
     * from outside.
     */
    private inner class Compass(c: Context) : View(c) {
        var azimuth = 0f
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val line = Paint(Paint.ANTI_ALIAS_FLAG)
        private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Ui.cairo(context); textAlign = Paint.Align.CENTER
            textSize = Ui.dp(context, 15).toFloat()
        }

        init { line.strokeCap = Paint.Cap.ROUND }

        /** الكعبة: جسم داكن بإطار ذهبي، وحزام ذهبي، وباب ذهبي. */
        private fun drawKaaba(canvas: Canvas, s: Float, p: Paint) {
            // s is the half-width. The body is slightly taller than wide, and the band and door
            // sizes are fractions of s. The method changes the shared paint's style and color, so
            // later users of that paint must set both again.
            val rect = RectF(-s, -s * 1.05f, s, s * 1.05f)
            p.style = Paint.Style.FILL; p.color = Ui.INK
            canvas.drawRoundRect(rect, s * 0.18f, s * 0.18f, p)
            // الإطار الذهبي.
            p.style = Paint.Style.STROKE; p.strokeWidth = Ui.dp(context, 2).toFloat()
            p.color = Ui.GOLD
            canvas.drawRoundRect(rect, s * 0.18f, s * 0.18f, p)
            p.style = Paint.Style.FILL; p.color = Ui.GOLD
            canvas.drawRect(-s * 0.98f, -s * 0.52f, s * 0.98f, -s * 0.30f, p) /* الحزام */
            canvas.drawRect(s * 0.22f, s * 0.16f, s * 0.52f, s * 0.86f, p)    /* الباب */
        }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            val cx = w / 2f; val cy = h / 2f
            // Half the shorter side minus an 8dp margin, so the outer stroke is not clipped.
            val r = minOf(w, h) / 2f - dpToPx(8)

            // الخلفية.
            fill.style = Paint.Style.FILL; fill.color = Ui.PAPER
            canvas.drawCircle(cx, cy, r, fill)

            // إطار خارجي وحلقة داخلية.
            fill.style = Paint.Style.STROKE; fill.strokeWidth = dpToPx(4).toFloat()
            fill.color = Ui.INK
            canvas.drawCircle(cx, cy, r, fill)
            fill.strokeWidth = dpToPx(2).toFloat()
            canvas.drawCircle(cx, cy, r * 0.58f, fill)

            // ── التدريج وإبرة القبلة يدوروا عكس اتجاه الجهاز ──
            canvas.save()
            // Rotating by -azimuth turns the dial against the device. A mark drawn at angle θ in
            // this frame appears at θ − azimuth on screen, so north moves left as the phone turns
            // right.
            canvas.rotate(-azimuth, cx, cy)

            line.strokeWidth = dpToPx(2).toFloat()
            line.color = Ui.SUB
            // 24 ticks every 15°. Every sixth tick (0, 90, 180, 270) is twice as long.
            for (i in 0 until 24) {
                val a = Math.toRadians(i * 15.0)
                val major = i % 6 == 0
                val len = r * if (major) 0.10f else 0.05f
                canvas.drawLine(
                    (cx + r * 0.94f * sin(a)).toFloat(), (cy - r * 0.94f * cos(a)).toFloat(),
                    (cx + (r * 0.94f - len) * sin(a)).toFloat(), (cy - (r * 0.94f - len) * cos(a)).toFloat(),
                    line
                )
            }

            // ── إبرة القبلة: ذهبية على زاوية القبلة من الشمال ──
            val qRad = Math.toRadians(bearingDeg.toDouble())
            // Unit direction of the bearing on screen is (dux, -duy), because screen y grows
            // downward. The tail starts 0.12r behind the centre.
            val dux = sin(qRad).toFloat(); val duy = cos(qRad).toFloat()
            val needleLen = r * 0.56f
            val tail = -r * 0.12f
            val tipX = cx + dux * needleLen
            val tipY = cy - duy * needleLen
            arrowPaint.style = Paint.Style.STROKE
            arrowPaint.strokeCap = Paint.Cap.ROUND
            arrowPaint.strokeWidth = dpToPx(9).toFloat(); arrowPaint.color = Ui.GOLD
            canvas.drawLine(cx + dux * tail, cy - duy * tail, tipX, tipY, arrowPaint)
            val head = Path().apply {
                val hl = dpToPx(26).toFloat(); val hw = dpToPx(15).toFloat()
                moveTo(tipX + dux * hl, tipY - duy * hl)
                // The base corners lie along the perpendicular (duy, dux), one on each side of the
                // tip, and the point is pushed a further 26dp outward.
                lineTo(tipX + duy * hw, tipY + dux * hw)
                lineTo(tipX - duy * hw, tipY - dux * hw)
                close()
            }
            arrowPaint.style = Paint.Style.FILL; arrowPaint.color = Ui.GOLD
            canvas.drawPath(head, arrowPaint)
            // Restoring before the labels and the Kaaba mark keeps them upright. Their positions
            // are rotated by hand using angle − azimuth instead.
            canvas.restore()

            // الجهات الأربع: شمال/شرق/جنوب/غرب.
            label.color = Ui.TX
            val labR = r * 0.70f
            drawCardinal(cx, cy, labR, canvas, 0.0, "شمال")
            drawCardinal(cx, cy, labR, canvas, 90.0, "شرق")
            drawCardinal(cx, cy, labR, canvas, 180.0, "جنوب")
            drawCardinal(cx, cy, labR, canvas, 270.0, "غرب")

            // ── علامة الكعبة: أيقونة هندسية (مو إيموجي) ──
            val qm = Math.toRadians(bearingDeg.toDouble() - azimuth)
            canvas.save()
            canvas.translate(
                (cx + r * 0.855f * sin(qm)).toFloat(),
                (cy - r * 0.855f * cos(qm)).toFloat()
            )
            drawKaaba(canvas, Ui.dp(context, 16).toFloat(), arrowPaint)
            canvas.restore()

            // مؤشر اتجاه الموبايل — مثلث ثابت أعلى الرسمة.
            val mp = Path().apply {
                // A fixed triangle at the top edge marks where the phone points. The needle lines
                // up with it when az equals bearingDeg.
                moveTo(cx.toFloat(), dpToPx(2).toFloat())
                lineTo(cx.toFloat() - dpToPx(9), dpToPx(18).toFloat())
                lineTo(cx.toFloat() + dpToPx(9), dpToPx(18).toFloat())
                close()
            }
            arrowPaint.style = Paint.Style.FILL; arrowPaint.color = Ui.INK
            canvas.drawPath(mp, arrowPaint)

            // دائرة المركز: ذهبية بإطار داكن.
            fill.style = Paint.Style.FILL; fill.color = Ui.GOLD
            canvas.drawCircle(cx, cy, dpToPx(12).toFloat(), fill)
            fill.style = Paint.Style.STROKE; fill.strokeWidth = dpToPx(3).toFloat()
            fill.color = Ui.INK
            canvas.drawCircle(cx, cy, dpToPx(12).toFloat(), fill)
        }

        private fun drawCardinal(cx: Float, cy: Float, labR: Float, canvas: Canvas, deg: Double, text: String) {
            // The label is centred horizontally by the paint's CENTER alignment. The 5dp added to
            // y lowers the baseline so the text sits roughly centred on the point.
            val rad = Math.toRadians(deg - azimuth)
            canvas.drawText(text,
                (cx + labR * sin(rad)).toFloat(),
                (cy - labR * cos(rad)).toFloat() + dpToPx(5), label)
        }
    }

    companion object {
        /**
         * Shared by bearing and km as the destination point.
         */
        const val KAABA_LAT = 21.4225
        const val KAABA_LON = 39.8262

        /** Heading shown when the device has no compass sensors. */
        @Volatile var fakeAzimuth: Float? = null

        /** Great-circle bearing from the user's place to the Kaaba, in degrees clockwise from north. */
        fun bearing(lat: Double, lon: Double): Double {
            // Initial great-circle bearing toward the Kaaba. For example, a point at latitude 30
            // on the Kaaba's longitude gives y = 0 and x ≈ 0.866·0.392 − 0.5 ≈ −0.16, so atan2
            // gives 180, which is due south. The + 360 % 360 step maps atan2's (−180, 180] into
            // [0, 360).
            val fLat = Math.toRadians(lat)
            val kLat = Math.toRadians(KAABA_LAT)
            val dLon = Math.toRadians(KAABA_LON - lon)
            val y = sin(dLon)
            val x = cos(fLat) * tan(kLat) - sin(fLat) * cos(dLon)
            return (Math.toDegrees(atan2(y, x)) + 360) % 360
        }

        /** Great-circle distance from the user's place to Makkah, in kilometres. */
        fun km(lat: Double, lon: Double): Int {
            val φ1 = Math.toRadians(lat); val φ2 = Math.toRadians(KAABA_LAT)
            val dφ = φ2 - φ1
            val dλ = Math.toRadians(KAABA_LON - lon)
            // Haversine term. The result uses an earth radius of 6371 km and is truncated, not
            // rounded, to whole kilometres. At the Kaaba's own coordinates h = 0, so the result is
            // 0.
            val h = sin(dφ / 2) * sin(dφ / 2) +
                    cos(φ1) * cos(φ2) * sin(dλ / 2) * sin(dλ / 2)
            return (2 * 6371 * asin(sqrt(h))).toInt()
        }
    }
}
