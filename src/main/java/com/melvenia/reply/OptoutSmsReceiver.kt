/*
 * Watches incoming SMS and, when a message reads STOP, adds its sender to a per-owner opt-out list
 * in Firestore. onReceive checks the action, shows a toast, and hands the write to an IO
 * coroutine, with goAsync keeping the broadcast open until finish runs. addToBlocklist finds the
 * owner id in SettingsCache, or else in shared preferences. It then reads that owner's
 * optoutEnabled setting and writes the number under optout, then the owner id, then numbers.
 */
package com.melvenia.reply

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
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

class OptoutSmsReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "OptoutSmsReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "SMS received, action=${intent.action}")

        // Other broadcasts reaching this receiver are ignored.
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        for (sms in messages) {
            // Message parts with no body or sender are skipped.
            val body = sms.messageBody?.trim() ?: continue
            val sender = sms.originatingAddress ?: continue
            Log.d(TAG, "SMS from $sender: '$body'")

            // Matching is exact after trimming, ignoring case: " stop " matches, "STOP please"
            // does not.
            if (body.uppercase() == "STOP") {
                Log.d(TAG, "STOP matched from $sender")
                Toast.makeText(context, "STOP přijat od $sender", Toast.LENGTH_LONG).show()

                // goAsync lets the Firestore work outlive onReceive, and the finally releases it
                // even when the write throws.
                val pendingResult = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        addToBlocklist(context, sender)
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
        }
    }

    private suspend fun addToBlocklist(context: Context, phoneNumber: String) {
        val ownerId = SettingsCache.ownerId
            ?: context.getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE)
                .getString("ownerId", null)

        if (ownerId == null) {
            Log.w(TAG, "No ownerId available, cannot process STOP from $phoneNumber")
            return
        }

        try {
            val settingsDoc = Firebase.firestore.collection("user_settings")
                .document(ownerId).get().await()
            // A missing document or field counts as disabled, so nothing is stored.
            val optoutEnabled = settingsDoc.getBoolean("optoutEnabled") ?: false

            if (!optoutEnabled) {
                Log.d(TAG, "Opt-out is disabled, ignoring STOP from $phoneNumber")
                return
            }

            // Strip whitespace, dashes and parentheses so the number can serve as the document id
            val normalizedPhone = phoneNumber.replace(Regex("[\\s\\-()]"), "")
            // set overwrites, so a repeated STOP only refreshes the timestamp; "+420 (123)
            // 456-789" becomes id "+420123456789".
            Firebase.firestore
                .collection("optout").document(ownerId)
                .collection("numbers").document(normalizedPhone)
                .set(mapOf(
                    "phoneNumber" to phoneNumber,
                    "timestamp" to FieldValue.serverTimestamp()
                ))
                .await()

            Log.d(TAG, "Added $phoneNumber to opt-out blocklist")
        } catch (e: Exception) {
            // Failures are only logged; the STOP is not retried.
            Log.e(TAG, "Error adding to blocklist: ${e.message}")
        }
    }
}
