/*
 * Decides whether the paid feature may run, from a subscription status and expiry cached in
 * SharedPreferences. refresh copies user_settings/{uid}.subscription from Firestore into that
 * cache asynchronously, at most every six hours unless forced. isActive, daysLeft and status read
 * only the cache, so they reflect the last successful fetch, and before any fetch the gate stays
 * open. notifyExpired shows an expiry notification, limited to one per day by its own stored time.
 */
package com.melvenia.reply

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.Date

/**
 * Gate předplatného: aktivní, pokud předplatné platí NEBO je ve 4denní
 * odkladné lhůtě po vypršení.
 *
 * Stav se obnovuje z Firestoru (user_settings/{uid}.subscription).
 */
object SubscriptionGate {

    private const val TAG = "SubscriptionGate"
    private const val PREFS = "misscall_sub"
    private const val K_STATUS = "status"
    private const val K_VALID_UNTIL = "validUntil" // epoch ms, 0 = bez omezení/neznámo
    private const val K_CHECKED_AT = "checkedAt"
    private const val K_NOTIFIED_AT = "notifiedAt"

    private const val GRACE_DAYS = 4               // odklad po vypršení
    private const val REFRESH_INTERVAL_MS = 6L * 60 * 60 * 1000  // 6 h
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /**
     * Fixed ID, so each new expiry notice replaces the previous one instead of stacking.
     */
    private const val NOTIF_SUB_ID = 8801
    private const val CHANNEL_SUB = "misscall_subscription"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Bez záznamu povolit – blokuje až jasný status z Firestoru. */
    fun isActive(ctx: Context): Boolean {
        val p = prefs(ctx)
        val checkedAt = p.getLong(K_CHECKED_AT, 0L)
        if (checkedAt <= 0L) return true                 // ještě neznámo → nezabíjej funkci
        // A "blocked" status wins even when validUntil lies in the future.
        if (p.getString(K_STATUS, "") == "blocked") return false
        val until = p.getLong(K_VALID_UNTIL, 0L)
        if (until <= 0L) return true
        // Grace adds 4 × 86,400,000 = 345,600,000 ms, so a subscription ending at noon stays
        // active until noon four days later.
        return System.currentTimeMillis() <= until + GRACE_DAYS * DAY_MS
    }

    /** Zbývající dny do vypršení, nebo null pokud neznámo. */
    fun daysLeft(ctx: Context): Int? {
        val until = prefs(ctx).getLong(K_VALID_UNTIL, 0L)
        if (until <= 0L) return null
        val ms = until - System.currentTimeMillis()
        // Rounds partial days up: 1.5 days left gives 2, 0.2 days gives 1, 0.2 days past expiry
        // gives 0 and 1.5 days past gives -1.
        return Math.ceil(ms.toDouble() / DAY_MS).toInt()
    }

    fun status(ctx: Context): String = prefs(ctx).getString(K_STATUS, "") ?: ""

    /** Obnoví stav z Firestoru (best-effort, s minimálním intervalem). */
    fun refresh(ctx: Context, ownerId: String?, force: Boolean = false) {
        val uid = ownerId ?: SettingsCache.ownerId ?: return
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        // checkedAt is written only on success, so a failed fetch does not start the six-hour wait
        // and the next call retries.
        if (!force && now - p.getLong(K_CHECKED_AT, 0L) < REFRESH_INTERVAL_MS) return

        // Returns before the fetch completes, so an isActive call made right after still sees the
        // old cache.
        Firebase.firestore.collection("user_settings").document(uid).get()
            .addOnSuccessListener { doc ->
                val sub = doc.get("subscription") as? Map<*, *>
                val status = sub?.get("status") as? String ?: ""
                // Accepts a Firestore Timestamp, a Date or a Long in ms; anything else, including
                // a missing field, stores 0, which isActive reads as no expiry.
                val until: Long = when (val v = sub?.get("validUntil")) {
                    is Timestamp -> v.toDate().time
                    is Date -> v.time
                    is Long -> v
                    else -> 0L
                }
                p.edit()
                    .putString(K_STATUS, status)
                    .putLong(K_VALID_UNTIL, until)
                    .putLong(K_CHECKED_AT, System.currentTimeMillis())
                    .apply()
                Log.d(TAG, "Předplatné: status=$status until=$until aktivní=${isActive(ctx)}")
            }
            .addOnFailureListener { e -> Log.w(TAG, "Stav předplatného nenačten: ${e.message}") }
    }

    /** Jednorázově (max 1/den) zobrazí notifikaci, že předplatné vypršelo. */
    fun notifyExpired(ctx: Context) {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        if (now - p.getLong(K_NOTIFIED_AT, 0L) < DAY_MS) return
        // Saved before building the notification, so a failure below still suppresses attempts for
        // a day.
        p.edit().putLong(K_NOTIFIED_AT, now).apply()
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Recreating a channel with an existing ID does not duplicate it, so this runs on
            // every call.
            val ch = NotificationChannel(CHANNEL_SUB, ctx.getString(R.string.sub_channel_name),
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = ctx.getString(R.string.sub_channel_desc)
            }
            nm.createNotificationChannel(ch)
            val open = PendingIntent.getActivity(ctx, 0,
                Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = NotificationCompat.Builder(ctx, CHANNEL_SUB)
                .setContentTitle(ctx.getString(R.string.sub_expired_title))
                .setContentText(ctx.getString(R.string.sub_expired_text))
                .setStyle(NotificationCompat.BigTextStyle().bigText(ctx.getString(R.string.sub_expired_text)))
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            nm.notify(NOTIF_SUB_ID, n)
        } catch (e: Exception) {
            Log.w(TAG, "Notifikace nešla zobrazit: ${e.message}")
        }
    }
}
