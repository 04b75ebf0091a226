/*
 * Reacts to this app's own package being replaced. It first removes old APKs through
 * UpdateChecker. Only when the "MelveNiaReply" preferences hold a profileId does it go on to
 * schedule WatchdogWorker and WatchdogScheduler and start SmsReplyService as a foreground service.
 * If that start throws, control falls to showRestartNotification, which posts a notification that
 * opens MainActivity when tapped. That function sits in the companion and is public, so it can be
 * called without a receiver instance.
 */
package com.melvenia.reply

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Po aktualizaci APK (ACTION_MY_PACKAGE_REPLACED) smaže stažené APK, naplánuje WatchdogWorker
 * a WatchdogScheduler a spustí SmsReplyService – jen pokud je nastaven profil.
 * Když systém spuštění service odmítne, ukáže notifikaci, která otevře appku.
 */
class PackageReplacedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns here, before any cleanup runs.
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // Cleanup runs before the profile check, so old APKs are removed even when no profile is
        // set.
        UpdateChecker.cleanOldApks(context)

        val sp = context.getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE)
        // Without a profileId there is nothing to restart, so the watchdogs are not scheduled
        // either.
        if (sp.getString("profileId", null) == null) {
            Log.d(TAG, "Profil není nastaven – service nespouštím")
            return
        }

        Log.d(TAG, "Aplikace aktualizována – restart SmsReplyService + watchdog")
        // Both watchdogs are scheduled before the start attempt, so they are in place even if
        // startForegroundService throws.
        WatchdogWorker.schedule(context)
        WatchdogScheduler.schedule(context)
        val serviceIntent = Intent(context, SmsReplyService::class.java)
        try {
            // Any exception from the start is caught, and the user gets a notification instead of
            // the receiver crashing.
            context.startForegroundService(serviceIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Start po aktualizaci odmítnut: ${e.message} – ukazuji notifikaci")
            showRestartNotification(context)
        }
    }

    companion object {
        private const val TAG = "PkgReplacedReceiver"
        private const val NOTIF_ID = 4821
        private const val CHANNEL_ID = "service_restart"

        fun showRestartNotification(context: Context) {
            // The whole body is wrapped so that a failure while posting only gets logged and never
            // escapes the receiver.
            try {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                val channel = NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.notif_restart_channel),
                    NotificationManager.IMPORTANCE_HIGH
                )
                // Creating a channel whose id already exists does not fail, so this can run on
                // every call.
                nm.createNotificationChannel(channel)

                val openIntent = Intent(context, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                // With a fixed request code and FLAG_UPDATE_CURRENT, repeated calls reuse one
                // PendingIntent and refresh its contents.
                val pendingIntent = PendingIntent.getActivity(
                    context, 0, openIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

                val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(context.getString(R.string.notif_restart_title))
                    .setContentText(context.getString(R.string.notif_restart_text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()

                // Because the id is fixed, a repeated call replaces the earlier notification
                // rather than adding another.
                nm.notify(NOTIF_ID, notification)
            } catch (e: Exception) {
                Log.e(TAG, "Notifikace selhala: ${e.message}")
            }
        }
    }
}
