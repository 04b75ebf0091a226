package com.melvenia.reply

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 *  Spustí SmsReplyService po restartu zařízení.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        // Spusť pouze pokud je nastavený profil
        val prefs = context.getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE)
        // Without a saved profile, neither the watchdog nor the service is started.
        val profileId = prefs.getString("profileId", null)
        if (profileId == null) {
            Log.d("BootReceiver", "Profil není nastaven – service nespuštěna")
            return
        }

        Log.d("BootReceiver", "Zařízení restartováno – spouštím SmsReplyService + WorkManager watchdog")
        // Naplánuj watchdog, který bude service udržovat naživu
        WatchdogWorker.schedule(context)

        // The watchdog is scheduled before the start attempt, so it stays scheduled even if the
        // system refuses the start.
        val serviceIntent = Intent(context, SmsReplyService::class.java)
        // A refused start is caught, so the receiver returns normally instead of crashing the
        // process.
        try {
            context.startForegroundService(serviceIntent)
        } catch (e: Exception) {
            // Systém může start odmítnout — jen zalogujeme
            Log.e("BootReceiver", "Start service odmítnut systémem: ${e.message}")
        }
    }
}
