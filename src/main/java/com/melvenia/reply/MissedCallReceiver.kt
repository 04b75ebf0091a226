/*
 * Turns phone-state broadcasts into automatic SMS replies to missed calls. onReceive runs a small
 * state machine over RINGING, OFFHOOK and IDLE. It keeps the caller's number, an incoming flag and
 * the last state in companion fields, so they carry over from one broadcast to the next. When a
 * ring ends in IDLE without being answered, goAsync hands the work to an IO coroutine. There
 * handleMissedCall runs a chain of guards and then sends the SMS. Each guard from the service
 * switch onward records its skip reason in history, and a sent message is stored in history too.
 */
package com.melvenia.reply

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MissedCallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // For a null or unmatched state no branch below runs, and lastState falls back to 0.
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        // May be null: the system can deliver RINGING twice, once without the number.
        val newNumber = intent.getStringExtra("incoming_number")

        // ── Stavový automat ──────────────────────────────────────────────────
        // RINGING            → příchozí hovor (pamatujeme číslo a že jsme v příchozím)
        // RINGING → OFFHOOK  → hovor byl přijat                  → NE posílat SMS
        // RINGING → IDLE     (žádný OFFHOOK) → zmeškaný hovor    → SMS

        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                isIncoming    = true
                incomingNumber = newNumber ?: incomingNumber // kopie bez čísla nepřepíše uložené
                Log.d(TAG, "Příchozí hovor od: $newNumber")
            }

            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                if (isIncoming) {
                    isIncoming = false   // hovor byl přijat – nebudeme posílat SMS
                    Log.d(TAG, "Hovor přijat – žádná SMS")
                }
            }

            TelephonyManager.EXTRA_STATE_IDLE -> {
                // RINGING then IDLE leaves lastState at 1 and isIncoming true, so the SMS path
                // runs. RINGING, OFFHOOK, IDLE arrives here with lastState 2 and isIncoming
                // already false, so nothing is sent.
                if (lastState == 1 && isIncoming) {
                    val number = incomingNumber
                    if (number != null) {
                        Log.d(TAG, "Zmeškaný hovor od: $number")
                        // goAsync lets the broadcast outlive onReceive while the coroutine runs.
                        // The finally block calls finish even if handleMissedCall throws, so the
                        // pending result is always released.
                        val pendingResult = goAsync()
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                handleMissedCall(context, number)
                            } finally {
                                pendingResult.finish()
                            }
                        }
                    }
                }
                // The reset runs whether or not an SMS was queued. The coroutine already holds the
                // number in a local val, so clearing it here does not affect the send.
                isIncoming     = false
                incomingNumber = null
            }
        }

        // 0 = IDLE, 1 = RINGING, 2 = OFFHOOK
        lastState = when (state) {
            // Any state other than RINGING or OFFHOOK, null included, is stored as 0.
            TelephonyManager.EXTRA_STATE_RINGING -> 1
            TelephonyManager.EXTRA_STATE_OFFHOOK -> 2
            else -> 0
        }
    }

    /**
     * Checks are ordered so that cheap local checks (login, profile, switches, landline) come
     * before the remote opt-out lookup. The cooldown check runs only after every other reason to
     * skip has been ruled out.
     */
    private suspend fun handleMissedCall(context: Context, phoneNumber: String) {

        // ── Auth guard ───────────────────────────────────────────────────────
        if (Firebase.auth.currentUser == null) {
            Log.d(TAG, "Uživatel není přihlášen – SMS neposlána")
            return
        }

        val profile = getProfile(context) ?: run {
            Log.e(TAG, "Profil nenalezen – SMS neposlána")
            return
        }
        // If the cached ids are missing, the method returns silently, because skip history needs
        // both ids.
        val ownerId   = SettingsCache.ownerId   ?: return
        val profileId = SettingsCache.profileId ?: return

        // ── Služba vypnuta ───────────────────────────────────────────────────
        if (!profile.serviceEnabled) {
            Log.d(TAG, "Odpovídač vypnut uživatelem – SMS neposlána")
            FirebaseHelper.saveSkippedToHistory(ownerId, profileId, profile.name, phoneNumber, "service_disabled")
            return
        }

        // ── Předplatné neaktivní ─────────────────────────────────────────────
        if (!SubscriptionGate.isActive(context)) {
            Log.d(TAG, "Předplatné vypršelo – SMS neposlána")
            FirebaseHelper.saveSkippedToHistory(ownerId, profileId, profile.name, phoneNumber, "subscription_expired")
            SubscriptionGate.notifyExpired(context)
            return
        }

        // ── Dočasně vypnuto ──────────────────────────────────────────────────
        if (isTemporaryDisableActive(profile)) {
            Log.d(TAG, "Dočasně vypnuto – SMS neposlána")
            FirebaseHelper.saveSkippedToHistory(ownerId, profileId, profile.name, phoneNumber, "temp_disabled")
            return
        }

        // ── Blokuj pevné linky ───────────────────────────────────────────────
        if (profile.blockLandline && ProfileManager.isLandline(phoneNumber)) {
            Log.d(TAG, "Pevná linka – blokováno dle nastavení")
            FirebaseHelper.saveSkippedToHistory(ownerId, profileId, profile.name, phoneNumber, "landline")
            return
        }

        // ── Opt-out kontrola ─────────────────────────────────────────────────
        if (FirebaseHelper.isOptedOut(ownerId, phoneNumber)) {
            Log.d(TAG, "Číslo $phoneNumber je v opt-out seznamu – SMS neposlána")
            FirebaseHelper.saveSkippedToHistory(ownerId, profileId, profile.name, phoneNumber, "optout")
            return
        }

        // ── Duplikátní kontrola ──────────────────────────────────────────────
        if (!SettingsCache.shouldSendSms(phoneNumber)) {
            Log.d(TAG, "Duplikát – SMS neposlána")
            FirebaseHelper.saveSkippedToHistory(ownerId, profileId, profile.name, phoneNumber, "cooldown")
            return
        }

        // ── SMS zpráva ───────────────────────────────────────────────────────
        var message = ProfileManager.findMessage(profile)
        // A blank message is logged as a skip rather than sent as an empty SMS.
        if (message.isBlank()) {
            Log.w(TAG, "Zpráva je prázdná – SMS neposlána")
            FirebaseHelper.saveSkippedToHistory(ownerId, profileId, profile.name, phoneNumber, "empty_message")
            return
        }

        // ── Opt-out text ─────────────────────────────────────────────────────
        val optoutText = FirebaseHelper.getOptoutText(ownerId, phoneNumber)
        // A non-null opt-out text is appended on its own line after the main message.
        if (optoutText != null) {
            message += "\n$optoutText"
        }

        // markSmsSent runs after sending, so a later shouldSendSms check for the same number
        // returns false until the cooldown rules allow it again.
        SmsHelper.sendSms(context, phoneNumber, message)
        SettingsCache.markSmsSent(phoneNumber)
        FirebaseHelper.saveToHistory(ownerId, profileId, profile.name, phoneNumber, message)
    }

    private suspend fun getProfile(context: Context): Profile? {
        // A fresh cached profile avoids any remote call.
        if (!SettingsCache.isStale && SettingsCache.profile != null) {
            return SettingsCache.profile
        }

        val prefs     = context.getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE)
        val ownerId   = prefs.getString("ownerId",   null) ?: return null
        // Without both ids in preferences there is no profile to load, and handleMissedCall stops.
        val profileId = prefs.getString("profileId", null) ?: return null

        val profile = FirebaseHelper.loadProfile(ownerId, profileId)

        if (profile != null) {
            // A successful remote load refreshes the cache and persists it, so later calls can use
            // the local copy.
            SettingsCache.updateProfile(ownerId, profileId, profile)
            SettingsCache.persist(context)
            return profile
        }

        Log.w(TAG, "Firestore nedostupný – používám lokální zálohu ze SharedPreferences")
        // The fallback is the profile last persisted locally, which may itself be null.
        return SettingsCache.loadFromPrefs(context)
    }

    private fun isTemporaryDisableActive(profile: Profile): Boolean {
        if (!profile.temporaryDisable.enabled) return false
        val until = profile.temporaryDisable.until ?: return false
        // Disabling is active only while until parses as an Instant later than now. A missing or
        // unparsable value counts as not disabled, so the reply is sent.
        return try {
            Instant.parse(until).isAfter(Instant.now())
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        /**
         * These fields hold call state between broadcasts. lastState uses the 0, 1, 2 codes
         * assigned at the end of onReceive.
         */
        private var lastState       = 0
        private var isIncoming      = false
        private var incomingNumber: String? = null
        private const val TAG       = "MissedCallReceiver"
    }
}
