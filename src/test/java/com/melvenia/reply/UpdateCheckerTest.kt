/*
 * Tests UpdateChecker against UpdateServer, a local HttpServer on a free loopback port that the
 * app finds through the "updateBaseUrl" system property. Each test serves a version code and an
 * APK of zeros, then runs a check on Dispatchers.IO while the main looper keeps running. It then
 * inspects the shadowed dialogs, toasts, started activities and notifications. tearDown stops the
 * server and clears the property so no later test reaches a stale URL.
 */
package com.melvenia.reply

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import androidx.core.content.FileProvider
import com.melvenia.reply.TestSupport.app
import com.melvenia.reply.TestSupport.waitFor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Lokální server aktualizací na 127.0.0.1 (volný port); "updateBaseUrl" míří na něj do close(). */
class UpdateServer(@Volatile var versionCode: Int, @Volatile var apk: ByteArray = ByteArray(0)) : AutoCloseable {
    /** Ohlášená délka APK větší než odeslaná data = přerušené stahování. */
    @Volatile var declaredLength: Long? = null
    /**
     * Counts hits on /version.json, so the weekly test can show the second check never reached the
     * server.
     */
    val versionRequests = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/version.json") { ex ->
            versionRequests.incrementAndGet()
            // With versionCode 83 the versionName is "9.83", the text the offer message expects.
            val body = """{"versionCode":$versionCode,"versionName":"9.$versionCode"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        createContext("/app-release-latest.apk") { ex ->
            ex.sendResponseHeaders(200, declaredLength ?: apk.size.toLong())
            // Chybí-li bajty, close() vyhodí IOException a server spojení zavře.
            ex.responseBody.use { it.write(apk) }
        }
        // Started inside apply, so the server already answers before init publishes its URL.
        start()
    }
    init { System.setProperty("updateBaseUrl", "http://127.0.0.1:${server.address.port}") }
    override fun close() { System.clearProperty("updateBaseUrl"); server.stop(0) }
}

/** FileProvider drží kořeny cest staticky, Robolectric ale dává každému testu nový datový adresář. */
fun freshFileProvider() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    private var server: UpdateServer? = null
    private lateinit var activity: Activity

    @Before fun setUp() {
        TestSupport.host()
        freshFileProvider()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    // Clears the property even when no server exists, since failuresAreReportedByToast sets it
    // directly.
    @After fun tearDown() { server?.close(); System.clearProperty("updateBaseUrl") }

    private fun serve(versionCode: Int, apkSize: Int = 0) = UpdateServer(versionCode, ByteArray(apkSize)).also { server = it }

    /** Jako aplikace: práce na Dispatchers.IO, hlavní looper mezitím běží (Dispatchers.Main do něj posílá). */
    private fun inBackground(block: suspend () -> Unit) {
        // async holds any exception from block until await rethrows it on the test thread.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor("dokončení kontroly") { job.isCompleted }
        // Awaited only once complete, so runBlocking never holds the main thread while work posted
        // to it is pending.
        runBlocking { job.await() }
    }

    private fun checkManually() = inBackground { UpdateChecker.checkManually(activity) }

    /** Nabídka nové verze → "Aktualizovat"; vrací dialog s průběhem stahování. */
    private fun acceptUpdate(): AlertDialog {
        checkManually()
        val offer = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        // assertNotSame shows a new progress dialog replaced the offer as the latest dialog.
        return (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).also { assertNotSame(offer, it) }
    }

    @Test fun newerVersionDownloadsWithProgressAndStartsInstaller() {
        // The 1,200,000-byte APK matches the file length checked at the end.
        serve(83, apkSize = 1_200_000)
        checkManually()
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.update_available_title), shadowOf(offer).title)
        assertEquals(app.getString(R.string.update_available_message, "9.83"), shadowOf(offer).message)

        val progress = acceptUpdate()
        assertEquals(app.getString(R.string.update_downloading_title), shadowOf(progress).title)
        // The download continues in the background after acceptUpdate returns, so the installer
        // launch is polled for.
        waitFor("instalátor") { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.melvenia.reply.fileprovider/updates/update.apk", install.data.toString())
        // Without the read grant the installer could not open the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertFalse(progress.isShowing)
        assertEquals(1_200_000L, File(app.cacheDir, "updates/update.apk").length())
    }

    @Test fun failuresAreReportedByToast() {
        // Binds a free port and closes it at once, so the connection is refused and the check
        // fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("updateBaseUrl", "http://127.0.0.1:$closedPort")
        checkManually()
        assertEquals(app.getString(R.string.update_check_failed), ShadowToast.getTextOfLatestToast())

        // First pass: only 1,000 bytes. Second pass: 1,100,000 bytes sent under a declared
        // 2,000,000, so the stream ends early.
        val s = serve(83, apkSize = 1_000) // příliš malé APK, pak přerušené
        val truncated = { s.apk = ByteArray(1_100_000); s.declaredLength = 2_000_000L }
        // The empty setup keeps the small APK for the first pass; truncated then changes the
        // running server's @Volatile fields.
        for (setup in listOf({}, truncated)) {
            setup()
            // Reset so waitFor waits for this pass's toast, not the previous one.
            ShadowToast.reset()
            val progress = acceptUpdate()
            waitFor("chyba stahování") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(app.getString(R.string.update_download_failed), ShadowToast.getTextOfLatestToast())
            assertFalse(progress.isShowing)
        }
        // Neither failed download may have started the installer.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun weeklyCheckNotifiesAndSkipsServerWithinSevenDays() {
        val s = serve(83, apkSize = 1_100_000)
        inBackground { UpdateChecker.checkIfNeeded(app) }
        val nm = app.getSystemService(NotificationManager::class.java)
        // single() requires the automatic check to post exactly one notification.
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(app.getString(R.string.update_notification_title), n.extras.getString("android.title"))
        // Na Androidu 8+ se oznámení v neexistujícím kanálu nezobrazí.
        assertNotNull("kanál ${n.channelId}", nm.getNotificationChannel(n.channelId))

        inBackground { UpdateChecker.checkIfNeeded(app) }
        // Still one request after the second run shows the check within seven days skipped the
        // server.
        assertEquals(1, s.versionRequests.get())
    }
}
