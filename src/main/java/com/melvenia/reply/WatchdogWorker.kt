/*
 * Runs a periodic WorkManager job that acts as a backup watchdog, reading the same preferences as
 * the alarm receiver. Each run skips when no profile id is stored. Otherwise it computes the whole
 * minutes since the stored heartbeat timestamp. If that age exceeds 25 minutes, it starts
 * SmsReplyService with trigger "workmanager" and re-arms the alarm watchdog; otherwise it only
 * logs. schedule enqueues the job as unique periodic work, and cancel removes it by the same name.
 */
package com.melvenia.reply

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WorkManager watchdog.
 * Spouští se každých 30 minut jako záložní mechanismus.
 *
 * Také detekuje zmrzlý heartbeat.
 * Pokud poslední heartbeat je starší než 25 minut, service se restartuje.
 */
class WatchdogWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Log.d(TAG, "WorkManager watchdog spuštěn")

        val prefs = applicationContext.getSharedPreferences(
            "MelveNiaReply", Context.MODE_PRIVATE
        )
        val profileId = prefs.getString("profileId", null)

        if (profileId == null) {
            Log.d(TAG, "Profil neni nastaven – přeskakuji")
            // Returning success rather than retry keeps the periodic schedule running without
            // triggering backoff.
            return@withContext Result.success()
        }

        // Detekce zmrzlého heartbeatu – chybějící nebo nečitelný heartbeat vede k restartu
        val lastHeartbeatStr = prefs.getString("lastHeartbeatTimestamp", null)
        // A missing, empty or unparseable timestamp maps to 999, which always exceeds the limit
        // and forces a restart. For example, a heartbeat from 40 minutes ago gives 2,400,000 ms /
        // 60,000 = 40, so a restart follows; one from 10 minutes ago gives 10, which only logs.
        val minutesSinceHeartbeat = if (!lastHeartbeatStr.isNullOrEmpty()) {
            try {
                val lastMs = Instant.parse(lastHeartbeatStr).toEpochMilli()
                ((System.currentTimeMillis() - lastMs) / 60_000).toInt()
            } catch (e: Exception) { 999 }
        } else {
            999 // Bot ještě nikdy nenahlásil heartbeat
        }

        // The limit is strict, so exactly 25 minutes still counts as running.
        if (minutesSinceHeartbeat > 25) {
            Log.w(TAG, "Service neběží (${minutesSinceHeartbeat} min bez heartbeatu) – restartuji")

            val serviceIntent = Intent(applicationContext, SmsReplyService::class.java).apply {
                putExtra("trigger", "workmanager")
            }

            try {
                applicationContext.startForegroundService(serviceIntent)
            } catch (e: Exception) {
                Log.e(TAG, "Nepodařilo se spustit service: ${e.message}")
            }

            // Naplánuj i watchdog přes WatchdogScheduler
            WatchdogScheduler.schedule(applicationContext)
        } else {
            Log.d(TAG, "Service běží OK (heartbeat ${minutesSinceHeartbeat} min)")
        }

        // The result is success even when the start was refused, because failures are only logged.
        Result.success()
    }

    companion object {
        private const val TAG = "WatchdogWorker"
        private const val UNIQUE_WORK_NAME = "misscall_watchdog"
        private const val INTERVAL_MINUTES = 30L

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<WatchdogWorker>(
                INTERVAL_MINUTES, TimeUnit.MINUTES
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresBatteryNotLow(false)  // Spusť i na nízké baterii
                        .setRequiresCharging(false)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,  // Neplánuj duplicitně
                request
            )
            Log.d(TAG, "WorkManager watchdog naplánován (interval $INTERVAL_MINUTES min)")
        }

        fun cancel(context: Context) {
            // Only the WorkManager job is cancelled here; nothing in this method touches the alarm
            // scheduled through WatchdogScheduler.
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
            Log.d(TAG, "WorkManager watchdog zrušen")
        }
    }
}
