/*
 * Handles the watchdog alarm broadcast and ignores every other action. It does nothing until a
 * profile id is stored in the "MelveNiaReply" preferences. When a profile is present, it first
 * re-arms the next alarm through WatchdogScheduler. It then asks the system to start
 * SmsReplyService in the foreground, tagged with trigger "watchdog".
 */
package com.melvenia.reply

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * BroadcastReceiver pro watchdog alarm.
 *
 * Pokud je nastaven profil, naplánuje další watchdog
 * a (re)spustí SmsReplyService.
 */
class WatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.melvenia.reply.WATCHDOG") return

        Log.d("WatchdogReceiver", "Watchdog alarm spuštěn")

        val prefs = context.getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE)
        val profileId = prefs.getString("profileId", null)

        if (profileId == null) {
            Log.d("WatchdogReceiver", "Profil neni nastaven – service nespustena")
            return
        }

        // Naplánuj příští alarm
        WatchdogScheduler.schedule(context)

        // Vždy (re)spusť service s trigger=watchdog
        val serviceIntent = Intent(context, SmsReplyService::class.java).apply {
            putExtra("trigger", "watchdog")
        }
        // A refused foreground start is only logged, so the receiver does not crash; the next
        // alarm is already scheduled by then.
        try {
            context.startForegroundService(serviceIntent)
            Log.d("WatchdogReceiver", "SmsReplyService zkontrolovana/nastartovana")
        } catch (e: Exception) {
            Log.e("WatchdogReceiver", "Start service odmítnut systémem: ${e.message}")
        }
    }
}
