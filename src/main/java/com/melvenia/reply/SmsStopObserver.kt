/*
 * Watches the SMS inbox and, when a recent message reads exactly STOP, adds its sender to the
 * owner's Firestore opt-out list. Inbox change notifications and checkInbox both run
 * checkLatestSms, which scans the newest rows, skips seen or stale ones and launches an IO
 * coroutine for each STOP. addToBlocklist then finds the owner ID, requires optoutEnabled in
 * user_settings and writes the number. Seen IDs live in a companion set shared by all instances,
 * and all feedback goes out as toasts.
 */
package com.melvenia.reply

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.util.Log
import android.widget.Toast
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Sleduje příchozí SMS přes ContentObserver.
 * Detekuje zprávy se zněním "STOP" a přidá odesílatele do blocklistu.
 */
class SmsStopObserver(
    private val context: Context,
    handler: Handler = Handler(Looper.getMainLooper())
) : ContentObserver(handler) {

    companion object {
        private const val TAG = "SmsStopObserver"
        /**
         * Insertion-ordered set of handled SMS IDs, shared across instances so no message is
         * processed twice; checkLatestSms caps it at 100.
         */
        private val processedIds = mutableSetOf<Long>()
    }

    private fun showToast(msg: String) {
        // Posted to the main looper because addToBlocklist calls this from an IO thread, and a
        // Toast needs a looper thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        checkLatestSms()
    }

    /** Veřejný vstup pro ruční kontrolu schránky */
    fun checkInbox() {
        checkLatestSms()
    }

    private fun checkLatestSms() {
        try {
            val cursor = context.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                arrayOf(
                    Telephony.Sms._ID,
                    Telephony.Sms.ADDRESS,
                    Telephony.Sms.BODY,
                    Telephony.Sms.DATE
                ),
                null, null,
                Telephony.Sms.DEFAULT_SORT_ORDER  // "date DESC"
            )

            if (cursor == null) {
                Log.w(TAG, "SMS cursor is null - no access to SMS inbox")
                return
            }

            cursor.use {
                var count = 0
                // Rows come newest first, so only the five latest are examined; rows skipped for a
                // null address or body still count toward the five.
                while (it.moveToNext() && count < 5) {
                    count++
                    val id = it.getLong(it.getColumnIndexOrThrow(Telephony.Sms._ID))
                    val from = it.getString(it.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)) ?: continue
                    val body = it.getString(it.getColumnIndexOrThrow(Telephony.Sms.BODY)) ?: continue

                    if (id in processedIds) continue
                    val dateMs = it.getLong(it.getColumnIndexOrThrow(Telephony.Sms.DATE))
                    // Skips messages older than 60 s, e.g. one received 90,000 ms ago, so old STOP
                    // texts do not fire; the ID is recorded only after this test.
                    if (System.currentTimeMillis() - dateMs > 60_000) continue

                    processedIds.add(id)
                    // Drops the oldest inserted ID when a 101st is added, keeping at most 100.
                    if (processedIds.size > 100) processedIds.remove(processedIds.first())

                    Log.d(TAG, "📩 SMS id=$id from $from: '$body'")

                    // Surrounding whitespace and letter case are ignored: " stop " matches, "STOP
                    // please" does not.
                    val normalized = body.trim().uppercase()
                    if (normalized == "STOP") {
                        Log.d(TAG, "🛑 STOP detected from $from")
                        showToast("📩 STOP od $from — zpracovávám...")
                        // The scan does not wait for this coroutine; its outcome is reported only
                        // by toast.
                        CoroutineScope(Dispatchers.IO).launch {
                            addToBlocklist(from)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading SMS inbox: ${e.message}")
            showToast("❌ Chyba čtení SMS: ${e.message}")
        }
    }

    private suspend fun addToBlocklist(phoneNumber: String) {
        // Zkus cache, pak SharedPreferences jako fallback
        val ownerId = SettingsCache.ownerId
            ?: context.getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE)
                .getString("ownerId", null)
        
        if (ownerId == null) {
            Log.w(TAG, "No ownerId available")
            showToast("⚠️ STOP: chybí ownerId — přihlaste se v appce")
            return
        }

        try {
            val doc = Firebase.firestore.collection("user_settings")
                .document(ownerId)
                .get()
                .await()

            if (!doc.exists()) {
                showToast("⚠️ STOP: dokument user_settings neexistuje")
                return
            }

            // A missing field counts as disabled.
            val optoutEnabled = doc.getBoolean("optoutEnabled") ?: false
            if (!optoutEnabled) {
                Log.d(TAG, "Opt-out disabled")
                showToast("⚠️ STOP: opt-out není zapnutý na webu")
                return
            }

            // Removes spaces, hyphens and parentheses to form the document ID: "+420 601 (23)
            // 45-67" becomes "+420601234567".
            val normalized = phoneNumber.replace("[\\s\\-()]".toRegex(), "")

            Log.d(TAG, "Writing to optout/$ownerId/numbers/$normalized")

            // set replaces any existing document, so a repeated STOP from one number refreshes its
            // timestamp instead of duplicating it.
            Firebase.firestore.collection("optout")
                .document(ownerId)
                .collection("numbers")
                .document(normalized)
                .set(mapOf(
                    "phoneNumber" to phoneNumber,
                    "timestamp" to FieldValue.serverTimestamp()
                )).await()

            Log.d(TAG, "✅ Added $phoneNumber to blocklist")
            showToast("✅ $phoneNumber odhlášen z auto-odpovědí")
        } catch (e: Exception) {
            Log.e(TAG, "Blocklist write error: ${e.message}")
            showToast("❌ STOP chyba: ${e.message}")
        }
    }
}
