/*
 * Robolectric tests that send broadcasts to the app's receivers, or build its services directly.
 * They check the shadow NotificationManager and AlarmManager: which notification ids are posted,
 * how many alarms are set and which service starts next. send broadcasts and then idles the main
 * looper, so onReceive has run before any assert. Each test starts with empty preferences, so a
 * feature is off unless the test switches it on.
 */
package com.calnovio.sallialayh

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private fun send(i: Intent) { app.sendBroadcast(i); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun dailyRemindersPostThenSetTheNext() {
        Wird.setOn(app, true); Prefs.setFridayOn(app, true); AdhkarRemind.setOn(app, true, true)
        alarms.clear()
        send(Intent(app, WirdReceiver::class.java))
        send(Intent(app, FridayReceiver::class.java))
        send(Intent(app, AdhkarReceiver::class.java).putExtra("evening", true))
        // Each of the three ids must have a notification. Exactly three alarms must follow, each
        // due later than now.
        for (id in listOf(32, 31, 34)) assertNotNull(notes.getNotification(id))
        assertEquals(3, alarms.size)
        assertTrue(alarms.all { it.triggerAtTime > System.currentTimeMillis() })
    }

    @Test fun reminderOffDoesNothing() {
        // With everything off, WirdReceiver returns before Wird.show and Wird.schedule, and the
        // reminder receiver must likewise post and schedule nothing.
        send(Intent(app, WirdReceiver::class.java))
        send(Intent(app, ReminderReceiver::class.java))
        assertEquals(0, notes.size()); assertTrue(alarms.isEmpty())
    }

    @Test fun salawatReminderStartsItsServiceAndRearms() {
        Prefs.setEnabled(app, true)
        send(Intent(app, ReminderReceiver::class.java))
        // Once enabled, the reminder receiver must start ReminderService and leave exactly one
        // alarm.
        assertEquals(ReminderService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(1, alarms.size)
    }

    @Test fun prayerAlarmShowsApproachAlert() {
        Prefs.setPrayerOn(app, true)
        // An Asr alarm due one minute from now must post notification 40.
        send(Intent(app, PrayerReceiver::class.java).putExtra("key", "Asr").putExtra("at", System.currentTimeMillis() + 60_000))
        assertNotNull(notes.getNotification(40))
    }

    @Test fun adhanAlarmPlaysOnlyForEnabledPrayer() {
        val now = System.currentTimeMillis()
        send(Intent(app, AdhanReceiver::class.java).putExtra("key", "Maghrib").putExtra("at", now))
        // Maghrib is not switched on yet, so no service may start. After Adhan.setOn, the same
        // broadcast must start AdhanService with a label ending in that prayer's name.
        assertNull(shadowOf(app).nextStartedService)
        Adhan.setOn(app, "Maghrib", true)
        send(Intent(app, AdhanReceiver::class.java).putExtra("key", "Maghrib").putExtra("at", now))
        val i = shadowOf(app).nextStartedService
        assertEquals(AdhanService::class.java.name, i.component?.className)
        assertTrue(i.getStringExtra("label")!!.endsWith(PrayerTimes.names["Maghrib"]!!))
    }

    @Test fun nudgePostsOnlyWhenOnAndOnTime() {
        Nudges.setWuduOn(app, true)
        // An at of 0 lies far in the past, so nothing may be posted. The same nudge stamped with
        // the current time must post id 63.
        send(Intent(app, NudgeReceiver::class.java).putExtra("id", 63).putExtra("at", 0L).putExtra("text", "x"))
        assertNull(notes.getNotification(63))
        send(Intent(app, NudgeReceiver::class.java).putExtra("id", 63).putExtra("at", System.currentTimeMillis()).putExtra("text", "x"))
        assertNotNull(notes.getNotification(63))
    }

    @Test fun pushMessageIsShownAndTokenKept() {
        val s = Robolectric.buildService(PushService::class.java).create().get()
        s.onNewToken("t1")
        // A message with only a title must post nothing. One with a body must post id 70, and the
        // token given to onNewToken must be kept under fcm_token.
        s.onMessageReceived(RemoteMessage(mapOf("title" to "a")))
        assertNull(notes.getNotification(70))
        s.onMessageReceived(RemoteMessage(mapOf("body" to "b")))
        assertEquals("t1", Prefs.sp(app).getString("fcm_token", ""))
        assertNotNull(notes.getNotification(70))
    }

    @Test fun adhanServicePlaysInForegroundUntilStopped() {
        // Started with voice 0 and a label, the service must run in the foreground under
        // Adhan.NOTIF_ID. A later start carrying stop=true must make it stop itself.
        val c = Robolectric.buildService(AdhanService::class.java, Intent(app, AdhanService::class.java).putExtra("voice", 0).putExtra("label", "L")).create().startCommand(0, 1)
        assertEquals(Adhan.NOTIF_ID, shadowOf(c.get()).lastForegroundNotificationId)
        c.get().onStartCommand(Intent().putExtra("stop", true), 0, 2)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
    }

    @Test fun salawatServicePlaysInForeground() {
        val s = Robolectric.buildService(ReminderService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(s).lastForegroundNotificationId != 0)
    }

    @Test fun remoteCheckPostsAnnouncementOnce() {
        val server = serveControl { """{"announcement":{"id":"m1","channel":"notification","title":"t","body":"b"}}""" }
        try {
            send(Intent(app, RemoteReceiver::class.java))
            // The fetch runs in the background, so the test polls until m1 is marked seen.
            idleUntil { Update.seen(app, "m1") }
            assertNotNull(notes.getNotification(Update.NOTIF_ID))
            app.getSystemService(NotificationManager::class.java)!!.cancelAll()
            // idleUntil cannot wait for something not to happen, so a fixed half-second sleep and
            // one idle give the second fetch time to finish. The test then checks that m1 was not
            // posted again.
            send(Intent(app, RemoteReceiver::class.java)); Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
            assertNull(notes.getNotification(Update.NOTIF_ID))
        } finally { server.stop(0) }
    }
}
