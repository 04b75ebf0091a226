/*
 * Drives the push-message service directly with hand-built RemoteMessage data maps and checks the
 * effects: the realtime-database presence node, the service intents the shadow application
 * records, and notifications. setUp pairs the phone with a fresh owner and profile p1 before
 * creating the service, so every push is judged against that pairing. push idles the main looper
 * afterwards, so queued work has run before any assertion. The update test keeps its UpdateServer
 * in server, and tearDown closes it and clears the updateBaseUrl property that TestSupport.host
 * sets.
 */
package com.melvenia.reply

import android.app.NotificationManager
import android.content.Intent
import androidx.work.impl.background.systemjob.SystemJobService
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import com.melvenia.reply.TestSupport.app
import com.melvenia.reply.TestSupport.owner
import com.melvenia.reply.TestSupport.paired
import com.melvenia.reply.TestSupport.prefs
import com.melvenia.reply.TestSupport.profile
import com.melvenia.reply.TestSupport.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {

    /**
     * A getter rather than a stored val, because property initializers run before setUp, and
     * FirebaseApp is only initialized in TestSupport.host.
     */
    private val rtdb get() = FirebaseDatabase.getInstance("https://presence-db.example")
    private lateinit var service: MissCallMessagingService
    private lateinit var uid: String
    /**
     * Nullable so that tearDown closes a server only in the test that started one.
     */
    private var server: UpdateServer? = null

    @Before fun setUp() {
        TestSupport.host()
        uid = owner(listOf(profile()))
        paired(uid)
        service = Robolectric.setupService(MissCallMessagingService::class.java)
    }

    @After fun tearDown() { server?.close(); System.clearProperty("updateBaseUrl") }

    /**
     * Reads presence/{uid}/p1 plus an optional sub-path synchronously through .result, so it
     * yields null when nothing was written there.
     */
    private fun presence(path: String = "") = rtdb.getReference("presence/$uid/p1$path").get().result.value

    private fun push(vararg data: Pair<String, String>) {
        // Every pair becomes one data entry of the message, and the call goes straight to
        // onMessageReceived without any delivery path.
        service.onMessageReceived(RemoteMessage.Builder("x").apply { data.forEach { addData(it.first, it.second) } }.build())
        TestSupport.idle()
    }

    /**
     * A ping that matches the paired owner and profile should echo pingId as pongId, stamp both
     * times as numbers, and report svcRunning false, since no service has run yet.
     */
    @Test fun pingForPairedProfileIsAcknowledgedAndStartsService() {
        push("type" to "ping", "pingId" to "42", "uid" to uid, "pid" to "p1")
        val p = presence() as Map<*, *>
        assertEquals("42", p["pongId"])
        assertTrue(p["pongAt"] is Long)
        assertTrue(p["lastAppAlive"] is Long)
        assertEquals(false, p["svcRunning"])
        // nextStartedService pops the oldest recorded intent, so this is the first service start
        // the ping caused.
        val started = shadowOf(app).nextStartedService
        assertEquals(SmsReplyService::class.java.name, started.component!!.className)
        assertEquals("fcm-ping", started.getStringExtra("trigger"))
        // Na zařízení push doručí FirebaseInstanceIdReceiver, periodickou práci SystemJobService (z manifestu)
        val pm = app.packageManager
        // Checks that the merged manifest declares a receiver for the push action and the
        // WorkManager job service, because the direct onMessageReceived call above would not
        // notice if either were missing.
        assertTrue(pm.queryBroadcastReceivers(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName), 0)
            .isNotEmpty() && pm.resolveService(Intent().setClassName(app, SystemJobService::class.java.name), 0) != null)
    }

    /**
     * One ping names a foreign uid and the other a foreign profile id, so neither may write
     * presence or start the service.
     */
    @Test fun pingForOtherOwnerOrProfileIsIgnored() {
        push("type" to "ping", "pingId" to "1", "uid" to "cizi-uid", "pid" to "p1")
        push("type" to "ping", "pingId" to "2", "uid" to uid, "pid" to "p2")
        assertNull(presence())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun updatePushRunsUpdateCheck() {
        freshFileProvider()
        // The handle goes into server so that tearDown closes it even when a waitFor below times
        // out.
        val s = UpdateServer(83, ByteArray(1_100_000)).also { server = it }
        push("type" to "update")
        // Polled, because the update check runs off the main thread, and the count must reach
        // exactly one request.
        waitFor("dotaz na version.json") { s.versionRequests.get() == 1 }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("oznámení o aktualizaci") { nm.allNotifications.isNotEmpty() }
        // single() also fails if more than one notification was posted.
        assertEquals(app.getString(R.string.update_notification_title), nm.allNotifications.single().extras.getString("android.title"))
    }

    @Test fun unregisterTokenRemovesOnlyThisInstallation() {
        // commit is synchronous, so the install id is stored before unregisterToken reads it.
        prefs.edit().putString("fcmInstallId", "inst1").commit()
        rtdb.getReference("presence/$uid/p1").updateChildren(mapOf("fcm/inst1/token" to "t1", "fcm/inst2/token" to "t2"))
        // Only the token under the stored install id (inst1) should go, and the entry for inst2
        // must survive.
        MissCallMessagingService.unregisterToken(app)
        TestSupport.idle()
        assertNull(presence("/fcm/inst1"))
        assertEquals("t2", presence("/fcm/inst2/token"))
    }
}
