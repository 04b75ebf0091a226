package com.melvenia.reply

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Spustí SmsReplyService po vypnutí leteckého režimu.
 */
class AirplaneModeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_AIRPLANE_MODE_CHANGED) return
        // A true "state" means airplane mode was just turned on. A missing extra reads as off.
        val isEnabled = intent.getBooleanExtra("state", false)
        if (isEnabled) return // letecký režim se práve zapnul — ignoruj

        val prefs = context.getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE)
        // The profile id is only checked for presence. Without a saved profile nothing starts.
        prefs.getString("profileId", null) ?: return

        Log.d("AirplaneModeReceiver", "Letecký mód vypnut – spouštím SmsReplyService")
        val serviceIntent = Intent(context, SmsReplyService::class.java)
        // The system may refuse a foreground-service start from the background; it is only logged.
        try {
            context.startForegroundService(serviceIntent)
        } catch (e: Exception) {
            Log.e("AirplaneModeReceiver", "Start service odmítnut systémem: ${e.message}")
        }
    }
}
