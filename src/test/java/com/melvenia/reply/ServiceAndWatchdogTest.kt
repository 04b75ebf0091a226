/*
 * Covers how the reply service is kept alive: the foreground service with its heartbeat and inbox
 * observer, the boot, airplane-mode and package-replaced receivers, the AlarmManager watchdog and
 * the WorkManager watchdog worker. pairedProfile stores ownerId and profileId, which is the
 * condition for any restart. startedService pops one recorded intent per call, so each start is
 * checked by its own call.
 */
package com.melvenia.reply

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ContextWrapper
import android.content.Intent
import android.provider.Telephony
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.Timestamp
import com.melvenia.reply.TestSupport.app
import com.melvenia.reply.TestSupport.owner
import com.melvenia.reply.TestSupport.prefs
import com.melvenia.reply.TestSupport.profile
import com.melvenia.reply.TestSupport.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class ServiceAndWatchdogTest {

    /**
     * A getter, so each use reads the current AlarmManager shadow.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before fun setUp() = TestSupport.host()

    /**
     * commit is synchronous, so the pairing is stored before any receiver reads it.
     */
    private fun pairedProfile() = prefs.edit().putString("ownerId", "owner").putString("profileId", "p1").commit()

    private fun startedService(): Intent? = shadowOf(app).nextStartedService

    /**
     * Looks at the unique work named misscall_watchdog and reports whether any of it is waiting to
     * run.
     */
    private fun watchdogWorkEnqueued() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("misscall_watchdog").get()
        .any { it.state == WorkInfo.State.ENQUEUED }

    @Test fun serviceRunsInForegroundWritesHeartbeatAndWatchesInbox() {
        // Firestore says blocked. The test later expects starting the service to refresh the
        // stored subscription status to that value.
        val uid = owner(listOf(profile()), "subscription" to mapOf("status" to "blocked", "validUntil" to Timestamp.now()))
        prefs.edit().putString("ownerId", uid).commit()
        // A start command with flags 0 and start id 1, as the system would deliver it.
        val controller = Robolectric.buildService(SmsReplyService::class.java).create().startCommand(0, 1)
        TestSupport.idle()
        assertTrue(SmsReplyService.isRunning())
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("auto_sms_channel", notification.channelId)
        assertEquals(app.getString(R.string.service_notification_title), notification.extras.getString("android.title"))
        // The heartbeat is stored as an ISO-8601 instant and must be under a minute old.
        val heartbeat = Instant.parse(prefs.getString("lastHeartbeatTimestamp", null))
        assertTrue(Instant.now().toEpochMilli() - heartbeat.toEpochMilli() < 60_000)
        // Exactly one inbox observer is registered while the service runs.
        assertEquals(1, shadowOf(app.contentResolver).getContentObservers(Telephony.Sms.Inbox.CONTENT_URI).size)
        waitFor("stav předplatného obnoven") { SubscriptionGate.status(app) == "blocked" }
        controller.destroy()
        assertFalse(SmsReplyService.isRunning())
    }

    /**
     * Unpaired, the receivers must only delete the downloaded APK and neither start the service
     * nor enqueue the watchdog. Once paired, each receiver is checked for its own start.
     */
    @Test fun restartReceiversStartServiceOnlyWithSavedProfile() {
        val receivers = listOf(
            BootReceiver() to Intent(Intent.ACTION_BOOT_COMPLETED),
            AirplaneModeReceiver() to Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false),
            PackageReplacedReceiver() to Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
        )
        val updates = File(app.cacheDir, "updates").apply { mkdirs() }
        File(updates, "update.apk").writeBytes(ByteArray(10))
        for ((receiver, intent) in receivers) receiver.onReceive(app, intent)
        assertEquals(0, updates.listFiles()!!.size) // stažené APK je po aktualizaci staré
        assertNull(startedService())
        assertFalse(watchdogWorkEnqueued())

        pairedProfile()
        for ((receiver, intent) in receivers) {
            receiver.onReceive(app, intent)
            assertEquals(SmsReplyService::class.java.name, startedService()?.component?.className)
        }
        assertTrue(watchdogWorkEnqueued())
        assertTrue(alarms.scheduledAlarms.isNotEmpty())
    }

    @Test fun refusedStartAfterUpdateShowsRestartNotification() {
        pairedProfile()
        // Stands in for a system that refuses foreground starts. The package-replaced receiver is
        // expected to post a notification on the service_restart channel, and single() shows the
        // airplane-mode receiver adds no second one.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) = throw IllegalStateException("start zakázán")
        }
        PackageReplacedReceiver().onReceive(refusing, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        AirplaneModeReceiver().onReceive(refusing, Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("service_restart", nm.allNotifications.single().channelId)
    }

    @Test fun watchdogAlarmReArmsAndStartsService() {
        val receiver: BroadcastReceiver = WatchdogReceiver()
        receiver.onReceive(app, Intent("com.melvenia.reply.WATCHDOG"))
        // Without pairing, the watchdog receiver arms no alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())

        pairedProfile()
        WatchdogScheduler.schedule(app)
        val alarm = alarms.nextScheduledAlarm!!
        // Re-broadcasting the saved intent of the alarm's PendingIntent plays the alarm firing.
        // That should re-arm an alarm and start the service with trigger "watchdog".
        shadowOf(alarm.operation).savedIntent.let { app.sendBroadcast(it) }
        TestSupport.idle()
        assertTrue(alarms.scheduledAlarms.isNotEmpty())
        assertEquals("watchdog", startedService()?.getStringExtra("trigger"))
    }

    @Test fun workerRestartsOnlyOnStaleHeartbeat() {
        pairedProfile()
        val worker = TestListenableWorkerBuilder<WatchdogWorker>(app).build()
        prefs.edit().putString("lastHeartbeatTimestamp", Instant.now().minusSeconds(60).toString()).commit()
        // doWork is a suspend function, so it runs inside runBlocking.
        runBlocking { worker.doWork() }
        assertNull(startedService())

        // A heartbeat 60 s old causes no start, but one 26 minutes old does. The staleness limit
        // therefore lies between these two, and the restart also arms an alarm.
        prefs.edit().putString("lastHeartbeatTimestamp", Instant.now().minusSeconds(26 * 60).toString()).commit()
        runBlocking { worker.doWork() }
        assertEquals("workmanager", startedService()?.getStringExtra("trigger"))
        assertTrue(alarms.scheduledAlarms.isNotEmpty())
    }
}
