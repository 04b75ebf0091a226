package com.melvenia.reply

import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Při každém přechodu app na pozadí nastaví `last_active_ms`
 * (MissCallSecurity prefs), takže idle timer zámku běží od odchodu z app.
 *
 * Observer je installed jednou per-process.
 */
class AppLifecycleObserver(context: Context) : DefaultLifecycleObserver {

    /**
     * The application context is kept because this observer lives as long as the process.
     */
    private val appContext: Context = context.applicationContext

    /**
     * The process-level onStop fires once the last activity stops, so the idle timeout counts from
     * the moment the app is left.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        AppLockManager.markActive(appContext)
        Log.d(TAG, "App → background, mark last active")
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        Log.d(TAG, "App → foreground")
    }

    companion object {
        private const val TAG = "AppLifecycleObserver"

        @Volatile
        private var installed = false

        /** Idempotentní install. */
        fun install(context: Context) {
            // The volatile read skips the lock once installed. The second check inside the lock
            // stops two threads from adding two observers.
            if (installed) return
            synchronized(this) {
                if (installed) return
                ProcessLifecycleOwner.get().lifecycle
                    .addObserver(AppLifecycleObserver(context))
                installed = true
            }
        }
    }
}
