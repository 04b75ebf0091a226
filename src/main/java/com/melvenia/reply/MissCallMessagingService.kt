/*
 * Handles incoming FCM data messages and keeps this installation's presence record in the Realtime
 * Database current. An update notice is passed to UpdateChecker on an IO coroutine. A ping
 * addressed to the stored ownerId/profileId is acknowledged through writeAppAlive, which echoes
 * its pingId, and the ping may start SmsReplyService in the foreground. Each companion function
 * reads ownerId and profileId from the "MelveNiaReply" preferences and returns early when either
 * is missing. registerToken and writeAppAlive defer themselves through awaitAuthThenRetry while
 * Firebase Auth has no current user, and registerToken and unregisterToken share the lastToken*
 * keys that throttle repeated token writes.
 */
package com.melvenia.reply

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Příjem FCM zpráv: oznámení o aktualizaci a prozvonění (ping), které se potvrzuje zápisem
 * pongId/pongAt do /presence/<uid>/<pid> a případně nastartuje SmsReplyService.
 * Companion spravuje FCM adresu instalace v /presence/<uid>/<pid>/fcm/<instalaceId>.
 */
class MissCallMessagingService : FirebaseMessagingService() {

    /**
     * Dispatches on the "type" data key, and messages with any other type or no type at all are
     * dropped without logging.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // Oznámení o aktualizaci zpracuje UpdateChecker mimo hlavní vlákno.
        if (message.data["type"] == "update") {
            // A new scope is created for each message and is not tied to the service lifecycle, so
            // exceptions from onUpdatePush are caught inside the coroutine and only logged.
            CoroutineScope(Dispatchers.IO).launch {
                try { UpdateChecker.onUpdatePush(applicationContext) }
                catch (e: Exception) { Log.w(TAG, "Zpracování oznámení o aktualizaci selhalo: ${e.message}") }
            }
            return
        }
        // Kromě aktualizace se zpracovává jen prozvonění.
        if (message.data["type"] != "ping") return

        // A missing pingId becomes an empty string, which is still written as pongId further down.
        val pingId = message.data["pingId"].orEmpty()
        val prefs = applicationContext.getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE)
        // Prozvonění s uid/pid jiného účtu nebo profilu se ignoruje; chybějící uid/pid se nekontroluje.
        val sameOwnerProfile = (message.data["uid"] == null || message.data["uid"] == prefs.getString("ownerId", null)) &&
            (message.data["pid"] == null || message.data["pid"] == prefs.getString("profileId", null))
        // For example, if uid matches but pid differs, the check is false and the method returns
        // with no pong written and no service started.
        if (!sameOwnerProfile) {
            Log.w(TAG, "Prozvonění pro cizí profil (${message.data["uid"]}/${message.data["pid"]}) – ignoruji (pingId=$pingId)")
            return
        }

        // Priority only changes the log text, and a normal-priority ping is handled exactly like a
        // high-priority one.
        val isHighPriority = message.priority == RemoteMessage.PRIORITY_HIGH
        Log.d(TAG, "Prozvonění přijato (pingId=$pingId, priorita=${if (isHighPriority) "vysoká" else "DEGRADOVANÁ"})")

        // Potvrzení prozvonění do /presence/<uid>/<pid>.
        writeAppAlive(applicationContext, mapOf("pongId" to pingId, "pongAt" to ServerValue.TIMESTAMP))

        // Neběžící službu spárovaného profilu prozvonění nastartuje.
        if (!SmsReplyService.isRunning() && prefs.getString("profileId", null) != null) {
            // startForegroundService can throw when a foreground start is not allowed, and the
            // catch keeps that from affecting the pong write already issued above.
            try {
                val intent = Intent(applicationContext, SmsReplyService::class.java)
                // Tags the start intent with its source so SmsReplyService can tell it came from a
                // ping.
                intent.putExtra("trigger", "fcm-ping")
                applicationContext.startForegroundService(intent)
                Log.d(TAG, "Služba nastartována prozvoněním")
            } catch (e: Exception) {
                Log.w(TAG, "Start služby po prozvonění odmítnut: ${e.message}")
            }
        }
    }

    /**
     * The token parameter is not used, because registerToken fetches the current token itself.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Nový FCM token — přeregistruji")
        registerToken(applicationContext)
    }

    companion object {
        private const val TAG = "MissCallMessaging"
        private const val RTDB_URL = "https://presence-db.example"

        /**
         * Zapíše FCM token této instalace do `/presence/<uid>/<pid>/fcm/<instalaceId>`.
         * Stejný token na stejný cíl se znovu zapisuje nejdřív po 4 hodinách.
         */
        fun registerToken(context: Context) {
            // Every failure is logged rather than thrown, so callers never see an exception from
            // here.
            try {
                val prefs = context.getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE)
                val uid = prefs.getString("ownerId", null) ?: return
                val pid = prefs.getString("profileId", null) ?: return
                // Auth po startu ještě nemusí být obnovená – počká se na ni.
                if (Firebase.auth.currentUser == null) {
                    Log.w(TAG, "Auth ještě není obnovená – čekám (zápis FCM adresy)")
                    // The retry calls registerToken again, which re-reads the preferences at the
                    // moment Auth becomes available.
                    awaitAuthThenRetry { registerToken(context) }
                    return
                }
                // ID instalace se vytvoří jednou a uloží.
                val iid = prefs.getString("fcmInstallId", null)
                    ?: java.util.UUID.randomUUID().toString().replace("-", "").also {
                        // The value is saved asynchronously with apply(), while the local value is
                        // used right away as the last segment of the RTDB path.
                        prefs.edit().putString("fcmInstallId", it).apply()
                    }
                // Token retrieval is asynchronous, so all the remaining work runs in this success
                // listener, and a failed retrieval produces no log entry.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken ->
                    try {
                        // Stejný token na stejný cíl se v intervalu 4 h nezapisuje.
                        val target = "$uid/$pid/$iid"
                        // The default of 0 makes the elapsed time huge, so the first call always
                        // writes.
                        val lastAt = prefs.getLong("lastTokenWrite", 0L)
                        val lastToken = prefs.getString("lastTokenValue", null)
                        val lastTarget = prefs.getString("lastTokenTarget", null)
                        // With the same token and target and a last write 3 h ago (10_800_000 <
                        // 14_400_000 ms), the write is skipped. After 5 h, or after a new token or
                        // a different uid, pid or iid, it is written again.
                        if (fcmToken == lastToken && target == lastTarget &&
                            System.currentTimeMillis() - lastAt < 14_400_000L
                        ) return@addOnSuccessListener
                        // updateChildren merges the three fields into the node and leaves any
                        // other children there untouched.
                        FirebaseDatabase.getInstance(RTDB_URL).getReference("presence/$uid/$pid/fcm/$iid").updateChildren(
                            mapOf("token" to fcmToken, "at" to ServerValue.TIMESTAMP, "ver" to 96)
                        ).addOnSuccessListener {
                            // The throttle state is saved only after the server confirms the
                            // write, so a rejected write is attempted again on the next call.
                            prefs.edit()
                                .putLong("lastTokenWrite", System.currentTimeMillis())
                                .putString("lastTokenValue", fcmToken)
                                .putString("lastTokenTarget", target)
                                .apply()
                            Log.d(TAG, "FCM adresa zapsána (instalace ${iid.take(8)}…)")
                        }.addOnFailureListener { e ->
                            Log.w(TAG, "Zápis FCM adresy odmítnut: ${e.message}")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Zápis FCM adresy selhal: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "registerToken selhal: ${e.message}")
            }
        }

        /** Jednorázově počká na obnovení Auth a pak zavolá [retry]; po 10 s čekání vzdá. */
        private fun awaitAuthThenRetry(retry: () -> Unit) {
            // The flag makes sure that either the auth listener or the timeout acts, never both,
            // so retry runs at most once.
            val handled = java.util.concurrent.atomic.AtomicBoolean(false)
            // lateinit lets the listener lambda refer to itself so that it can unregister.
            lateinit var listener: FirebaseAuth.AuthStateListener
            listener = FirebaseAuth.AuthStateListener { auth ->
                if (auth.currentUser != null && handled.compareAndSet(false, true)) {
                    Firebase.auth.removeAuthStateListener(listener); retry()
                }
            }
            // Firebase calls an AuthStateListener once right after it is registered, so an Auth
            // that became ready in the meantime still triggers the retry.
            Firebase.auth.addAuthStateListener(listener)
            // If the timeout wins, the listener is removed and retry never runs, so the write is
            // simply dropped.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                if (handled.compareAndSet(false, true)) {
                    Firebase.auth.removeAuthStateListener(listener)
                    Log.w(TAG, "Auth se do 10 s neobnovila – zápis přeskočen")
                }
            }, 10_000)
        }

        /** Zapomene poslední zápis tokenu a smaže FCM adresu této instalace z RTDB. */
        fun unregisterToken(context: Context) {
            try {
                val prefs = context.getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE)
                val uid = prefs.getString("ownerId", null)
                val pid = prefs.getString("profileId", null)
                val iid = prefs.getString("fcmInstallId", null)
                // The throttle state is cleared before the null and Auth checks. The next
                // registerToken therefore writes regardless of the 4 h window, even when the
                // remote delete below is skipped.
                prefs.edit()
                    .remove("lastTokenWrite").remove("lastTokenValue").remove("lastTokenTarget").apply()
                if (uid == null || pid == null || iid == null) return
                // Unlike the write paths, this does not wait for Auth and gives up at once.
                if (Firebase.auth.currentUser == null) {
                    Log.w(TAG, "Uživatel není přihlášen – FCM adresu v RTDB nejde smazat")
                    return
                }
                // Only this installation's node under fcm is removed, and other installations of
                // the same profile keep their entries.
                FirebaseDatabase.getInstance(RTDB_URL)
                    .getReference("presence/$uid/$pid/fcm/$iid").removeValue()
                    .addOnSuccessListener { Log.d(TAG, "FCM adresa smazána (odhlášení/přepárování)") }
                    .addOnFailureListener { e -> Log.w(TAG, "Smazání FCM adresy odmítnuto: ${e.message}") }
            } catch (e: Exception) {
                Log.w(TAG, "unregisterToken selhal: ${e.message}")
            }
        }

        /**
         * Zapíše do /presence/<uid>/<pid> hodnoty z [extra] spolu s lastAppAlive a svcRunning;
         * po úspěšném zápisu zavolá [onSuccess].
         */
        fun writeAppAlive(
            context: Context,
            extra: Map<String, Any?> = emptyMap(),
            onSuccess: (() -> Unit)? = null,
        ) {
            try {
                val prefs = context.getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE)
                val uid = prefs.getString("ownerId", null) ?: return
                val pid = prefs.getString("profileId", null) ?: return
                if (Firebase.auth.currentUser == null) {
                    Log.w(TAG, "Auth ještě není obnovená – čekám (zápis lastAppAlive)")
                    awaitAuthThenRetry { writeAppAlive(context, extra, onSuccess) }
                    return
                }
                // Copies extra so the caller's map is never changed, and the two fields set next
                // override same-named keys from extra.
                val payload = HashMap<String, Any?>(extra)
                payload["lastAppAlive"] = ServerValue.TIMESTAMP
                // This is a snapshot of the service state at call time, so a pong written before
                // the service starts reports false.
                payload["svcRunning"] = SmsReplyService.isRunning()
                // onSuccess runs only after a confirmed write, while a rejected write is only
                // logged and never retried here.
                FirebaseDatabase.getInstance(RTDB_URL).getReference("presence/$uid/$pid")
                    .updateChildren(payload)
                    .addOnSuccessListener { onSuccess?.invoke() }
                    .addOnFailureListener { e -> Log.w(TAG, "Zápis lastAppAlive odmítnut: ${e.message}") }
            } catch (e: Exception) {
                Log.w(TAG, "Zápis lastAppAlive selhal: ${e.message}")
            }
        }
    }
}
