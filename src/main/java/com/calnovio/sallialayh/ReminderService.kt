/*
 * Delivers one reminder. fire() starts this service in the foreground, and if that start throws,
 * it posts a sounding notification instead. onStartCommand() shows an ongoing notification,
 * promotes the service, vibrates, takes a 60 s wake lock, then either plays the bundled tone or
 * stops at once; a 45 s delayed stop bounds the run. With sound off, a separate silent
 * notification carries the dhikr. onDestroy() releases the state held in player, wake and handler.
 */
package com.calnovio.sallialayh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator

/** Reminder audio + foreground notification. */
class ReminderService : Service() {

    /**
     * Set by play() and released in onDestroy.
     */
    private var player: MediaPlayer? = null
    /**
     * Acquired with a 60 s timeout and released in onDestroy only if still held.
     */
    private var wake: PowerManager.WakeLock? = null
    /**
     * Holds only the 45 s delayed stop, which onDestroy removes.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        const val TEXT = "اللهم صلِّ وسلِّم وبارك على سيدنا محمد ﷺ"
        const val CH_REMIND = "salli_remind"
        const val CH_SOUND = "salli_remind_sound"
        const val CH_PLAY = "salli_play2"
        const val ID_PLAY = 11
        const val ID_REMIND = 12

        // On Android 8 and later, startForegroundService obliges the service to call
        // startForeground promptly, which is why onStartCommand does that first. Any exception
        // from starting is replaced by postReminder with sound requested.
        fun fire(c: Context) {
            val i = Intent(c, ReminderService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i) else c.startService(i)
            } catch (e: Exception) {
                postReminder(c, true) // fallback notification (+ its own sound if enabled)
            }
        }

        // Runs on every reminder. Recreating an existing channel id keeps the importance and sound
        // it already has, so edits to those take effect only for channels not yet created.
        fun ensureChannels(c: Context) {
            if (Build.VERSION.SDK_INT < 26) return
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CH_PLAY, "تشغيل الصوت", NotificationManager.IMPORTANCE_MIN).apply { setShowBadge(false) },
            )
            // Silent reminder channel (no sound, vibration on).
            nm.createNotificationChannel(
                NotificationChannel(CH_REMIND, "تذكير الصلاة على النبي",
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "تنبيه الصلاة على النبي ﷺ"
                    setSound(null, null)
                    enableVibration(true)
                },
            )
            // Fallback channel that plays the bundled tone — used if the
            // foreground service can't start. Notification usage.
            nm.createNotificationChannel(
                NotificationChannel(CH_SOUND, "تذكير بصوت (احتياطي)",
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "يشتغل لو الخدمة ما قدرتش تشتغل في الخلفية"
                    // The tone is addressed by an android.resource URI built from the package name
                    // and raw resource id; the same URI is used for notifications before Android
                    // 8.
                    setSound(
                        Uri.parse("android.resource://" + c.packageName + "/" + R.raw.salawat),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                    )
                    enableVibration(true)
                },
            )
        }

        private fun openApp(c: Context): PendingIntent {
            val i = Intent(c, MainActivity::class.java)
            return PendingIntent.getActivity(c, 5, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /** Posts the reminder notification with one short dhikr. With
         *  [withSound] and sound enabled, the sound channel (or, before
         *  Android 8, the bundled tone) is used. */
        fun postReminder(c: Context, withSound: Boolean = false) {
            ensureChannels(c)
            val b = if (Build.VERSION.SDK_INT >= 26)
                Notification.Builder(c, if (withSound && Prefs.sound(c)) CH_SOUND else CH_REMIND)
            else
                @Suppress("DEPRECATION") Notification.Builder(c)
            // Any exception from AdhkarData falls back to the fixed TEXT.
            val d = try { AdhkarData.randomShort() } catch (e: Exception) { Dhikr(TEXT) }
            // The collapsed view shows only d.text, while the expanded view adds a non-empty note
            // in parentheses on a second line.
            val body = if (d.note.isNotEmpty()) "${d.text}\n(${d.note})" else d.text
            b.setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("صلِّ على النبي ﷺ")
                .setContentText(d.text)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(openApp(c))
                .setAutoCancel(true)
            // Before Android 8 there are no channels, so priority, vibration and sound are set on
            // the notification itself.
            if (Build.VERSION.SDK_INT < 26) {
                @Suppress("DEPRECATION")
                b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_VIBRATE)
                if (withSound && Prefs.sound(c)) {
                    @Suppress("DEPRECATION")
                    b.setSound(Uri.parse("android.resource://" + c.packageName + "/" + R.raw.salawat))
                }
            }
            try {
                (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(ID_REMIND, b.build())
            } catch (e: SecurityException) {}
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannels(this)
        val n = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CH_PLAY) else Notification.Builder(this))
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("صلِّ عليه ﷺ")
            .setContentText(TEXT)
            .setContentIntent(openApp(this))
            .setOngoing(true).build()
        try {
            // The media playback type on Android 10 and later matches what play() does. If
            // promotion throws, a sounding fallback notification is posted and the service stops
            // without vibrating or playing.
            if (Build.VERSION.SDK_INT >= 29) startForeground(ID_PLAY, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            else startForeground(ID_PLAY, n)
        } catch (e: Exception) {
            postReminder(this, true) // fallback notification
            stopSelf(); return START_NOT_STICKY
        }
        // Sound off: post the reminder notification instead.
        if (!Prefs.sound(this)) postReminder(this)
        buzz()
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // The timeout releases the lock even if onDestroy is never reached.
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "salli:play").apply { acquire(60_000L) }
        } catch (e: Exception) {}
        // Play the bundled tone when sound is enabled, otherwise finish.
        if (Prefs.sound(this)) play() else stopSelf()
        // Safety net: never linger beyond ~45s if playback stalls.
        handler.postDelayed({ stopSelf() }, 45_000L)
        // A killed service is not restarted, so the reminder is not replayed.
        return START_NOT_STICKY
    }

    private fun buzz() {
        try {
            val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (v.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(300L, VibrationEffect.DEFAULT_AMPLITUDE))
                else @Suppress("DEPRECATION") v.vibrate(300L)
            }
        } catch (e: Exception) {}
    }

    /**
     * Preparation is asynchronous, and playback starts in the prepared callback. The descriptor is
     * closed right after setDataSource. Completion removes the foreground notification before
     * stopping, and returning true from the error listener marks the error handled. Any exception
     * during setup stops the service.
     */
    private fun play() {
        try {
            // A start that arrives while a tone plays replaces that player.
            player?.release()
            val m = MediaPlayer()
            m.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            val fd = resources.openRawResourceFd(R.raw.salawat)
            m.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            fd.close()
            m.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
            m.setOnCompletionListener { stopForeground(true); stopSelf() }
            m.setOnErrorListener { _, _, _ -> stopSelf(); true }
            m.setOnPreparedListener { it.start() }
            m.prepareAsync()
            player = m
        } catch (e: Exception) { stopSelf() }
    }

    /**
     * Cancels the pending 45 s stop, then releases the player and any held wake lock. Each release
     * is guarded so that one failure does not skip the rest.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        try { player?.release() } catch (e: Exception) {}
        player = null
        try { if (wake?.isHeld == true) wake?.release() } catch (e: Exception) {}
        super.onDestroy()
    }
}
