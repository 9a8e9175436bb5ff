/*
 * Plays one adhan recording as a foreground service with an ongoing notification, whose Stop
 * action sends this service a "stop" intent. Each start posts the notification first, releases any
 * earlier playback, then takes a wake lock and plays the raw resource. Completion, error and Stop
 * all end in stopSelf, and onDestroy frees the player and the lock.
 */
package com.calnovio.sallialayh

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

// يشغّل الأذان كخدمة أمامية ويعرضه في شريط التنبيهات مع زر «إيقاف».
class AdhanService : Service() {
    private var player: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A Stop tap arrives as a new start command; stopSelf leads to onDestroy, which calls
        // release.
        if (intent?.getBooleanExtra("stop", false) == true) { stopSelf(); return START_NOT_STICKY }
        val label = intent?.getStringExtra("label") ?: "الأذان"
        val voiceIdx = (intent?.getIntExtra("voice", 0) ?: 0).coerceIn(0, Adhan.voices.size - 1)
        val c = this
        Adhan.channel(c)
        val stopPi = PendingIntent.getService(c, 56,
            Intent(c, AdhanService::class.java).putExtra("stop", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val openPi = PendingIntent.getActivity(c, 57, Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val nb = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(c, Adhan.CH) else Notification.Builder(c)
        nb.setSmallIcon(R.drawable.ic_stat).setContentTitle(label)
            .setContentText("الأذان: ${Adhan.voices[voiceIdx].third}").setContentIntent(openPi).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "إيقاف", stopPi).build())
        val note = nb.build()
        // This is called before any audio work, because a service launched with
        // startForegroundService must call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 29) startForeground(Adhan.NOTIF_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(Adhan.NOTIF_ID, note)
        // On a second start during playback, such as the alarm firing during a preview, the first
        // player is dropped so only the new one plays.
        release() // ضدّ بدء مكرّر متداخل
        try {
            // قفل للإبقاء على المعالج أثناء تشغيل الأذان (شاشة مطفأة) بمهلة محدودة.
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // The six-minute timeout frees the lock even if completion never fires.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "salli:adhan").apply { acquire(6 * 60 * 1000L) }
            val fd = resources.openRawResourceFd(Adhan.voices[voiceIdx].second)
            player = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                setDataSource(fd.fileDescriptor, fd.startOffset, fd.length); fd.close()
                setOnCompletionListener { stopSelf() }
                setOnErrorListener { _, _, _ -> stopSelf(); true }
                prepare(); start()
            }
        } catch (e: Exception) { stopSelf() }
        // The system does not recreate the service after killing it, so an interrupted adhan is
        // not replayed.
        return START_NOT_STICKY
    }

    // تحرير الصوت والقفل (يُستدعى أيضاً قبل كل تشغيل جديد).
    private fun release() {
        try { player?.release() } catch (e: Exception) {}
        player = null
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (e: Exception) {}
        wakeLock = null
    }
    override fun onDestroy() { release(); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null
}
