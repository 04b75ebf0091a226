/*
 * Simulates calls by broadcasting phone-state changes to the app's own receivers and reads the
 * results from the shadow SmsManager and from sms_history/{uid}/messages. Each test creates its
 * own owner through TestSupport.owner, so the history of one uid holds only that test's calls.
 * setUp clears the shadow's last-sent records, so a null check reflects only the current test.
 * When a test expects nothing to happen, it sleeps and idles instead of polling, because an
 * absence cannot be awaited.
 */
package com.melvenia.reply

import android.content.Intent
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.google.firebase.auth.FirebaseAuth
import com.melvenia.reply.TestSupport.app
import com.melvenia.reply.TestSupport.history
import com.melvenia.reply.TestSupport.owner
import com.melvenia.reply.TestSupport.paired
import com.melvenia.reply.TestSupport.profile
import com.melvenia.reply.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MissedCallReceiverTest {

    /**
     * A getter, so each use reads the shadow of the current default SmsManager.
     */
    private val sms get() = shadowOf(SmsManager.getDefault())

    @Before fun setUp() {
        TestSupport.host()
        sms.clearLastSentTextMessageParams()
        sms.clearLastSentMultipartTextMessageParams()
    }

    /**
     * setPackage limits delivery to this app's receivers, and the number goes in the
     * incoming_number extra, which may be null. The idle runs onReceive before the method returns.
     */
    private fun phoneState(state: String, number: String? = null) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .setPackage(app.packageName)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra("incoming_number", number))
        TestSupport.idle()
    }

    /**
     * Ringing with a number, ringing without one, then idle with no offhook in between: the reply
     * can only go out if the number from the first broadcast is kept and ringing-to-idle counts as
     * missed.
     */
    private fun missedCall(number: String) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        phoneState(TelephonyManager.EXTRA_STATE_RINGING) // druhé vysílání bez čísla
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
    }

    /**
     * Waits for a history entry, then single() asserts there is exactly one before its skipReason
     * is returned, or null if the entry has none.
     */
    private fun skipReason(ownerId: String): String? {
        waitFor("záznam v historii") { history(ownerId).isNotEmpty() }
        return history(ownerId).single()["skipReason"] as String?
    }

    @Test fun missedCallGetsReplyWithOptoutLinkAndHistory() {
        // With opt-out enabled, the text should be the default message, a newline, the opt-out
        // line and a link. Only the link prefix is checked, because the key after k= varies.
        val uid = owner(listOf(profile()), "optoutEnabled" to true, "optoutPreset" to "5")
        paired(uid)
        missedCall("+420602000001")

        waitFor("odeslaná SMS") { sms.lastSentTextMessageParams != null || sms.lastSentMultipartTextMessageParams != null }
        // The reply may go out as one SMS or in several parts. The parts are joined so both cases
        // compare as a single string.
        val sent = sms.lastSentTextMessageParams?.text ?: sms.lastSentMultipartTextMessageParams.parts.joinToString("")
        val to = sms.lastSentTextMessageParams?.destinationAddress ?: sms.lastSentMultipartTextMessageParams.destinationAddress
        assertEquals("+420602000001", to)
        assertTrue(sent, sent.startsWith("Nemohu to vzít, ozvu se.\nOdhlášení:\noptout.example/s?k="))
        waitFor("historie") { history(uid).isNotEmpty() }
        val entry = history(uid).single()
        assertEquals("sent", entry["status"])
        // The history entry must store exactly the text that was sent, link included.
        assertEquals(sent, entry["message"])
        assertEquals("p1", entry["profileId"])
    }

    /**
     * OFFHOOK between RINGING and IDLE marks the call as answered, so no SMS may follow.
     */
    @Test fun answeredCallSendsNothing() {
        paired(owner(listOf(profile())))
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+420602000002")
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        Thread.sleep(300)
        TestSupport.idle()
        assertNull(sms.lastSentTextMessageParams)
    }

    /**
     * owner() leaves the new user signed in, so signing out here is what makes the missed call run
     * without an account. Neither an SMS nor a history entry may result.
     */
    @Test fun signedOutSendsNothing() {
        val uid = owner(listOf(profile()))
        paired(uid)
        FirebaseAuth.getInstance().signOut()
        missedCall("+420602000003")
        Thread.sleep(300)
        TestSupport.idle()
        assertNull(sms.lastSentTextMessageParams)
        assertTrue(history(uid).isEmpty())
    }

    /**
     * Each case gets a fresh owner, so skipReason sees exactly one entry. The number is a 212
     * number, which ProfileManagerTest shows counts as landline, but only the blockLandline case
     * has landline blocking on. The temporary disable ends one hour from now, written as an
     * ISO-8601 instant.
     */
    @Test fun eachSkipIsLoggedWithItsReason() {
        val future = java.time.Instant.now().plusSeconds(3600).toString()
        val cases = listOf(
            profile(fields = arrayOf("serviceEnabled" to false)) to "service_disabled",
            profile(fields = arrayOf("temporaryDisable" to mapOf("enabled" to true, "until" to future))) to "temp_disabled",
            profile(fields = arrayOf("blockLandline" to true)) to "landline",
            profile(fields = arrayOf("defaultMessage" to "")) to "empty_message"
        )
        for ((p, reason) in cases) {
            val uid = owner(listOf(p))
            paired(uid)
            missedCall("+420212000004")
            assertEquals(reason, skipReason(uid))
        }
        // All four cases together must leave no single-part SMS sent.
        assertNull(sms.lastSentTextMessageParams)
    }

    @Test fun optedOutNumberIsSkipped() {
        val uid = owner(listOf(profile()))
        // The document id is the number without spaces, while the call arrives formatted with
        // spaces. The expected optout skip therefore relies on the number being normalized before
        // lookup.
        TestSupport.db.collection("optout").document(uid).collection("numbers").document("+420602000005")
            .set(mapOf("phoneNumber" to "+420 602 000 005", "timestamp" to java.util.Date()))
        paired(uid)
        missedCall("+420 602 000 005")
        assertEquals("optout", skipReason(uid))
    }

    @Test fun secondCallInsideCooldownIsSkipped() {
        val uid = owner(listOf(profile()))
        paired(uid)
        missedCall("+420602000006")
        waitFor("první SMS") { history(uid).size == 1 }
        missedCall("+420602000006")
        waitFor("druhý záznam") { history(uid).size == 2 }
        // Sorting by status makes the check independent of document order: "sent" sorts before
        // "skipped".
        assertEquals(listOf("sent", "skipped"), history(uid).sortedBy { it["status"] as String }.map { it["status"] })
        assertEquals("cooldown", history(uid).first { it["status"] == "skipped" }["skipReason"])
    }

    @Test fun expiredSubscriptionSkipsAndNotifies() {
        val uid = owner(listOf(profile()))
        // The stored subscription is active but its validUntil lies five days back.
        // SubscriptionGateTest shows that is past the grace period (−3.5 days is still active,
        // −4.5 is not). notifiedAt is 0, so no expiry notice has been shown yet.
        app.getSharedPreferences("misscall_sub", 0).edit()
            .putString("status", "active").putLong("validUntil", System.currentTimeMillis() - 5L * 86_400_000)
            .putLong("checkedAt", System.currentTimeMillis()).putLong("notifiedAt", 0L).commit()
        paired(uid)
        missedCall("+420602000007")
        assertEquals("subscription_expired", skipReason(uid))
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        waitFor("oznámení o předplatném") { nm.allNotifications.isNotEmpty() }
        assertEquals(app.getString(R.string.sub_expired_title),
            nm.allNotifications.single().extras.getString("android.title"))
    }

    @Test fun localBackupIsUsedWhenFirestoreHasNoProfile() {
        // Záloha z dřívějšího párování; profil mezitím ve Firestoru chybí
        val uid = owner(listOf(profile(fields = arrayOf("defaultMessage" to "Ze zálohy"))))
        // The profile goes into SettingsCache and is persisted before Firestore is emptied,
        // standing in for a backup from earlier pairing.
        SettingsCache.updateProfile(uid, "p1", ProfileParser.parseProfile(profile(fields = arrayOf("defaultMessage" to "Ze zálohy"))))
        SettingsCache.persist(app)
        // set() replaces the whole user_settings document that owner() wrote, so Firestore now has
        // no profile p1 and the only source for the text is the persisted cache.
        TestSupport.db.collection("user_settings").document(uid).set(mapOf("profiles" to emptyList<Any>()))
        paired(uid)
        missedCall("+420602000008")
        waitFor("SMS ze zálohy") { sms.lastSentTextMessageParams != null }
        assertEquals("Ze zálohy", sms.lastSentTextMessageParams.text)
    }
}
