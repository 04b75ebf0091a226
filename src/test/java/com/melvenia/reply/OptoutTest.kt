/*
 * Checks that STOP replies create optout/{uid}/numbers/{number} documents by two routes:
 * SMS_RECEIVED broadcasts carrying hand-built GSM PDUs, and the inbox observer reading rows from a
 * fake SMS content provider. InboxProvider serves whatever is in the companion rows list. setUp
 * registers the provider under the authority of the SMS inbox URI and clears the list for each
 * test, while nextId keeps counting upwards. Each test seeds SettingsCache with profile p1 for the
 * owner, whose optoutEnabled setting decides whether STOP is honoured.
 */
package com.melvenia.reply

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony
import com.melvenia.reply.TestSupport.app
import com.melvenia.reply.TestSupport.doc
import com.melvenia.reply.TestSupport.owner
import com.melvenia.reply.TestSupport.profile
import com.melvenia.reply.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OptoutTest {

    /** Schránka SMS hostitele: řádky, které SmsStopObserver čte. */
    class InboxProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores projection, selection, arguments and sort order and returns every row on each
         * query, so filtering by date or body is left to the code under test.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_id", "address", "body", "date")).apply { rows.forEach { addRow(it) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Shared statics, because Robolectric creates the provider instance and the test never holds a
     * reference to it.
     */
    private companion object {
        val rows = mutableListOf<Array<Any>>()
        var nextId = 1000L
    }

    @Before fun setUp() {
        TestSupport.host()
        rows.clear()
        Robolectric.setupContentProvider(InboxProvider::class.java, "sms")
    }

    /** GSM SMS-DELIVER PDU (7bitová abeceda) od [from] s textem [text]. */
    private fun pdu(from: String, text: String): ByteArray {
        // The number is stored as swapped BCD. For example, digits 420602111222 chunk into "42",
        // "06", … and each pair is reversed to 0x24, 0x60, …. An odd digit count is first padded
        // with F, so a last digit 5 becomes 0xF5.
        val digits = from.removePrefix("+")
        val bcd = (digits + if (digits.length % 2 == 1) "F" else "").chunked(2)
            .map { ("" + it[1] + it[0]).toInt(16).toByte() }
        // ASCII bytes serve as GSM septets, which works for the plain letters, digits and spaces
        // used here.
        val septets = text.toByteArray(Charsets.US_ASCII)
        // Seven bits per character, rounded up to whole bytes: 4 characters need (28+7)/8 = 4
        // bytes, and 8 characters need (56+7)/8 = 7.
        val packed = ByteArray((septets.size * 7 + 7) / 8)
        septets.forEachIndexed { i, c ->
            val bit = i * 7
            // Character i starts at bit i*7. Its low bits are ORed into that byte, shifted by the
            // bit offset, and the conversion to a byte drops whatever overflows.
            packed[bit / 8] = (packed[bit / 8].toInt() or (c.toInt() shl (bit % 8))).toByte()
            // A 7-bit character starting at offset o within a byte spills into the next byte only
            // when o+7 > 8, that is o > 1. For i = 1 (offset 7), six of its bits land in byte 1.
            if (bit % 8 > 1) packed[bit / 8 + 1] = (packed[bit / 8 + 1].toInt() or (c.toInt() shr (8 - bit % 8))).toByte()
        }
        // The length byte counts address digits, not BCD bytes. The byte before the packed text
        // carries the character count, not the packed size.
        return byteArrayOf(0x00, 0x04, digits.length.toByte(), 0x91.toByte()) + bcd +
            byteArrayOf(0x00, 0x00, 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00, septets.size.toByte()) + packed
    }

    private fun receiveSms(from: String, text: String) {
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).setPackage(app.packageName)
            .putExtra("pdus", arrayOf<Any>(pdu(from, text))).putExtra("format", "3gpp"))
        TestSupport.idle()
    }

    /**
     * " stop " with spaces and in lower case must still opt out. The second owner() signs in a
     * different user, whose STOP is expected to be ignored because opt-out is off. The absence is
     * checked after a fixed sleep, since it cannot be awaited.
     */
    @Test fun stopSmsOptsOutOnlyWhenOwnerHasOptoutOn() {
        val on = owner(listOf(profile()), "optoutEnabled" to true)
        SettingsCache.updateProfile(on, "p1", Profile(id = "p1"))
        receiveSms("+420602111222", " stop ")
        waitFor("opt-out zapsán") { doc("optout", on, "numbers", "+420602111222") != null }
        assertEquals("+420602111222", doc("optout", on, "numbers", "+420602111222")!!["phoneNumber"])

        val off = owner(listOf(profile()), "optoutEnabled" to false)
        SettingsCache.updateProfile(off, "p1", Profile(id = "p1"))
        receiveSms("+420602111333", "STOP")
        Thread.sleep(300)
        assertNull(doc("optout", off, "numbers", "+420602111333"))
    }

    @Test fun inboxStopSeenByTheServiceObserver() {
        val uid = owner(listOf(profile()), "optoutEnabled" to true)
        SettingsCache.updateProfile(uid, "p1", Profile(id = "p1"))
        val service = Robolectric.buildService(SmsReplyService::class.java).create().get()
        // The inbox row holds a formatted number, but the document is expected under the digits
        // with only the leading plus.
        rows += arrayOf<Any>(nextId++, "+420 (602) 111-444", "STOP", System.currentTimeMillis())
        app.contentResolver.notifyChange(Telephony.Sms.Inbox.CONTENT_URI, null)
        waitFor("opt-out ze schránky") { doc("optout", uid, "numbers", "+420602111444") != null }
        // onDestroy must unregister the inbox observer, which the zero count confirms.
        service.onDestroy()
        assertEquals(0, shadowOf(app.contentResolver).getContentObservers(Telephony.Sms.Inbox.CONTENT_URI).size)
    }

    @Test fun checkInboxIgnoresOldAndOtherMessages() {
        val uid = owner(listOf(profile()), "optoutEnabled" to true)
        SettingsCache.updateProfile(uid, "p1", Profile(id = "p1"))
        // One row is two minutes old and the other is not exactly STOP. checkInbox is expected to
        // write neither.
        rows += arrayOf<Any>(nextId++, "+420602111555", "STOP", System.currentTimeMillis() - 120_000)
        rows += arrayOf<Any>(nextId++, "+420602111666", "STOP prosím", System.currentTimeMillis())
        SmsStopObserver(app).checkInbox()
        Thread.sleep(300)
        TestSupport.idle()
        assertNull(doc("optout", uid, "numbers", "+420602111555"))
        assertNull(doc("optout", uid, "numbers", "+420602111666"))
    }
}
