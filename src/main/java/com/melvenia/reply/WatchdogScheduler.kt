/*
 * Schedules a one-shot wake-up alarm that delivers the watchdog broadcast to WatchdogReceiver 15
 * minutes after the call. Time is measured on the elapsed-realtime clock, so wall-clock changes
 * don't shift it. Because the PendingIntent is matched by the same request code and action, each
 * call replaces the pending alarm rather than adding another.
 */
package com.melvenia.reply

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

/**
 * Watchdog přes AlarmManager: po uplynutí intervalu pošle com.melvenia.reply.WATCHDOG
 * do WatchdogReceiver, který alarm znovu naplánuje.
 */
object WatchdogScheduler {

    private const val TAG = "WatchdogScheduler"
    private const val ACTION_WATCHDOG = "com.melvenia.reply.WATCHDOG"
    private const val REQUEST_CODE = 7301
    /**
     * 15 × 60 × 1000 = 900000 ms; the log divides by 60000 and prints 15.
     */
    private const val INTERVAL_MS = 15L * 60 * 1000 // 15 min

    fun schedule(context: Context) {
        val intent = Intent(context, WatchdogReceiver::class.java).setAction(ACTION_WATCHDOG)
        // Stejný request code + FLAG_UPDATE_CURRENT: nový alarm nahradí předchozí.
        val pendingIntent = PendingIntent.getBroadcast(
            context, REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // setAndAllowWhileIdle fires once, may run late, and may still fire in Doze. It does not
        // repeat, so another alarm exists only if schedule is called again.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            pendingIntent
        )
        Log.d(TAG, "Watchdog alarm naplánován (za ${INTERVAL_MS / 60_000} min)")
    }
}
