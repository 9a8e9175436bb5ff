/*
 * Creates the app's notification channels, posts notifications that are also logged through Inbox,
 * and schedules wake-up alarms. post calls channels on every invocation, so on Android O and later
 * the channels exist before notify runs. setAlarm stands apart and only hands a PendingIntent to
 * AlarmManager with a wall-clock time in milliseconds.
 */
package com.calnovio.sallialayh

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

/** قنوات الإشعارات، وبعت الإشعار، وحجز المنبّهات. */
object Notifs {
    const val CH_FRIDAY = "salli_friday"
    const val CH_PRAYER = "salli_prayer"

    /**
     * Runs on every post. Re-creating an existing channel id only refreshes its name and
     * description, while its sound and importance stay as first created. Below Android O channels
     * do not exist, so it returns at once.
     */
    fun channels(c: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.createNotificationChannel(NotificationChannel(
            CH_FRIDAY, "تذكير يوم الجمعة",
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "سورة الكهف والإكثار من الصلاة على النبي ﷺ" })
        mgr.createNotificationChannel(NotificationChannel(
            Wird.CH, "الورد اليومي",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "تذكير بقراءة ورد القرآن اليومي" })
        mgr.createNotificationChannel(NotificationChannel(
            AdhkarRemind.CH, "أذكار الصباح والمساء",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "تذكير بأذكار الصباح وأذكار المساء" })
        mgr.createNotificationChannel(NotificationChannel(
            Update.CH, "رسائل من التطبيق",
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "إعلانات وتحديثات بيبعتها صاحب التطبيق" })
        // قناة التنبيه قبل الصلاة
        mgr.createNotificationChannel(NotificationChannel(
            CH_PRAYER, "اقتراب وقت الصلاة",
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "تنبيه قبل الصلاة بمدة يختارها المستخدم" })
        // قناة لكل صوت منبّه: نمسح قناة salli_voice_ القديمة الأول، وبعدين
        // نعمل قناة بصوتها على مسار المنبّه مع اهتزاز.
        val alarmAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Each voice entry supplies a raw resource reference in first, placed in the sound URI,
        // and a display name in second. The lowercased key is used only for the old channel id
        // being deleted.
        for ((voiceKey, pair) in PrayerTimes.voices) {
            val id = voiceKey.lowercase()
            mgr.deleteNotificationChannel("salli_voice_$id")
            mgr.createNotificationChannel(
                NotificationChannel(
                    PrayerTimes.channelFor(voiceKey),
                    "تنبيه قبل صلاة ${pair.second} (منبّه)",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "تنبيه صوتي قبل صلاة ${pair.second} بيشتغل على قناة المنبّه حتى لو الموبايل صامت"
                    // Alarm usage attributes send the channel's sound to the alarm audio stream
                    // instead of the notification stream.
                    setSound(Uri.parse("android.resource://${c.packageName}/${pair.first}"), alarmAttrs)
                    enableVibration(true)
                    setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
                }
            )
        }
    }

    fun post(
        c: Context, id: Int, channel: String, title: String, text: String,
        big: String? = null, soundRes: Int = 0,
        tab: Int = -1, cat: String? = null
    ) {
        channels(c)
        // سجل الرسائل: cat يتحدد بالقناة لو مش متبعت صريح. نلف ده في try
        // عشان تسجيل الرسالة ميقدرش يوقف الإشعار نفسه.
        try {
            // When cat is null, daily channels get day and every other channel gets auto. For
            // example, salli_wird gives day, while salli_prayer gives auto and triggers clearAuto
            // first. A passed cat overrides this, so a prayer post with cat day skips clearAuto.
            val isPrayer = channel == CH_PRAYER
                || channel.startsWith("salli_alarm_") || id == 40
            val isDaily = channel == Wird.CH || channel == AdhkarRemind.CH
                || channel == Nudges.CH || channel == Nudges.CH_AYAH
            val reCat = cat ?: when {
                isPrayer -> Inbox.AUTO
                isDaily -> Inbox.DAY
                else -> Inbox.AUTO
            }
            if (isPrayer && reCat == Inbox.AUTO) Inbox.clearAuto(c)
            Inbox.clearDay(c)
            Inbox.add(c, reCat, title, text)
        } catch (_: Exception) {}
        // Request code 7 + tab gives each tab its own PendingIntent: tab 2 gives 9, and no tab
        // gives 6. Intents that differ only in extras count as equal, so with a shared code
        // FLAG_UPDATE_CURRENT would overwrite the earlier tab extra.
        val pi = PendingIntent.getActivity(
            c, 7 + tab,
            // tab: يفتح التطبيق على الصفحة المطلوبة
            Intent(c, MainActivity::class.java).apply {
                if (tab >= 0) putExtra("tab", tab)
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // On Android O and later the channel decides sound, vibration and priority, so soundRes
        // only takes effect in the pre-O branch below.
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(c, channel) else Notification.Builder(c)
        b.setSmallIcon(R.drawable.ic_stat).setContentTitle(title)
            .setContentText(text).setContentIntent(pi).setAutoCancel(true)
        big?.let { b.setStyle(Notification.BigTextStyle().bigText(it)) }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_VIBRATE)
            // لو فيه صوت متحدد، نشغّله بدل الصوت الافتراضي للإشعارات
            if (soundRes != 0) {
                b.setSound(Uri.parse("android.resource://${c.packageName}/$soundRes"))
            } else b.setDefaults(Notification.DEFAULT_ALL)
        }
        // A SecurityException from notify is swallowed, so nothing is shown, but the Inbox entry
        // already added stays.
        try {
            (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(id, b.build())
        } catch (_: SecurityException) {}
    }

    /** منبّه دقيق لو مسموح، وإلا تقريبي — حسب قدرات النظام. */
    fun setAlarm(c: Context, at: Long, pi: PendingIntent) {
        // Both branches use RTC_WAKEUP with allow-while-idle, so the alarm can wake the device
        // while idle. If the exact call throws SecurityException, the inexact call is used
        // instead.
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            if (Reminder.canExact(c)) am.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, at, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } catch (_: SecurityException) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }
}
