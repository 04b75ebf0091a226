/*
 * Runs a foreground service that keeps a heartbeat timestamp in the MelveNiaReply preferences and
 * watches the SMS inbox through an SmsStopObserver while it lives. onCreate sets the running flag,
 * posts the foreground notification, registers the observer and starts the heartbeat loop on a
 * main-thread Handler, and onDestroy undoes each of these. Each start command refreshes
 * SubscriptionGate with the stored ownerId. The companion exposes the running flag and a channel
 * setup that other notifications reuse.
 */
package com.melvenia.reply

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Telephony
import android.util.Log
import androidx.core.app.NotificationCompat
import java.time.Instant

/**
 * Foreground služba odpovídače: drží proces naživu, zapisuje heartbeat pro WatchdogWorker
 * a sleduje schránku SMS (STOP) přes SmsStopObserver.
 */
class SmsReplyService : Service() {

    /**
     * Bound to the main looper, so the heartbeat and its preference write run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var stopObserver: SmsStopObserver? = null

    /**
     * Re-posts itself after each write, so the loop runs every interval until onDestroy removes
     * it. The first run comes straight from handler.post in onCreate, not after a delay.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            writeHeartbeat()
            handler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        // buildNotification creates the channel first, so the channel exists before
        // startForeground shows the ongoing notification.
        startForeground(NOTIF_ID, buildNotification())
        stopObserver = SmsStopObserver(this).also {
            // The true flag (notifyForDescendants) makes the observer fire for changes to any URI
            // under the inbox URI, not only the inbox URI itself.
            contentResolver.registerContentObserver(Telephony.Sms.Inbox.CONTENT_URI, true, it)
        }
        handler.post(heartbeat)
        Log.d(TAG, "Služba vytvořena")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Služba spuštěna (trigger=${intent?.getStringExtra("trigger") ?: "app"})")
        // ownerId is null until the phone has been paired, and SubscriptionGate receives that null
        // unchanged.
        val ownerId = getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE).getString("ownerId", null)
        SubscriptionGate.refresh(this, ownerId)
        // Systém službu po ukončení znovu vytvoří.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        // Removing the pending runnable stops the self-rescheduling loop; otherwise heartbeats
        // would keep firing after the service is gone.
        handler.removeCallbacks(heartbeat)
        // Unregisters the same observer instance that onCreate registered, then drops the
        // reference.
        stopObserver?.let { contentResolver.unregisterContentObserver(it) }
        stopObserver = null
        Log.d(TAG, "Služba ukončena")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** ISO-8601 čas, který WatchdogWorker čte přes Instant.parse. */
    private fun writeHeartbeat() {
        // apply() writes asynchronously. Instant.toString yields the UTC ISO-8601 form that
        // Instant.parse accepts.
        getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE).edit()
            .putString("lastHeartbeatTimestamp", Instant.now().toString())
            .apply()
        Log.d(TAG, "Heartbeat zapsán")
    }

    private fun buildNotification(): Notification {
        createChannel(this)
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // notification build.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.service_notification_title))
            .setContentText(getString(R.string.service_notification_text))
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "SmsReplyService"
        /** Kanál sdílí i notifikace UpdateCheckeru. */
        const val CHANNEL_ID = "auto_sms_channel"
        private const val NOTIF_ID = 1001
        /**
         * 10 × 60 × 1000 = 600000 ms between heartbeats.
         */
        private const val HEARTBEAT_INTERVAL_MS = 10L * 60 * 1000 // 10 min (< 25 min WatchdogWorkeru)

        @Volatile
        private var running = false

        fun isRunning(): Boolean = running

        /** Založí kanál služby (sdílí ho oznámení UpdateCheckeru); existující kanál se nemění. */
        fun createChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW)
                    .apply { description = context.getString(R.string.service_channel_description) }
            )
        }
    }
}
