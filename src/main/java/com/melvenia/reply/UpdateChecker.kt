/*
 * Checks a remote server for a newer build of the app, downloads its APK into the cache and hands
 * it to the system package installer. checkIfNeeded allows a check once per seven days by storing
 * a timestamp in SharedPreferences, then runs onUpdatePush, which compares version codes,
 * downloads silently and posts a notification. checkManually instead reports each outcome through
 * a toast or a dialog; accepting the dialog opens showDownloadProgressDialog, which downloads with
 * live progress and starts the install. fetchRemoteVersionCode fills cachedRemoteVersionName, so
 * remoteVersionName is only meaningful after a fetch. Every download writes to the same cache
 * file, updates/update.apk, and cleanOldApks empties that folder.
 */
package com.melvenia.reply

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateChecker {

    private const val TAG              = "UpdateChecker"
    /** Adresa serveru aktualizací; systémová vlastnost "updateBaseUrl" ji přesměruje (např. na lokální server). */
    private val BASE_URL get() = System.getProperty("updateBaseUrl") ?: "https://updates.example"
    /**
     * Both URLs are rebuilt from BASE_URL on each access, so a change to the system property takes
     * effect on the next request.
     */
    private val VERSION_URL get() = "$BASE_URL/version.json"
    private val APK_URL get() = "$BASE_URL/app-release-latest.apk"
    private const val NOTIF_ID         = 42
    private const val PREFS_KEY_LAST_CHECK = "lastUpdateCheck"
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private const val CHECK_INTERVAL_MS = 7L * 24 * 60 * 60 * 1000 // 7 dní

    /**
     * Set by fetchRemoteVersionCode and held for the life of the process; it stays null until a
     * version file has been fetched and parsed.
     */
    internal var cachedRemoteVersionName: String? = null

    internal val remoteVersionName: String get() = cachedRemoteVersionName ?: ""

    // ── Automatická kontrola (max 1× týdně) ─────────────────────────────────

    suspend fun checkIfNeeded(context: Context) {
        val prefs    = context.getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE)
        // The default of 0 makes the first run always check, because now minus 0 far exceeds the
        // interval.
        val lastCheck = prefs.getLong(PREFS_KEY_LAST_CHECK, 0L)
        val now      = System.currentTimeMillis()

        // If the stored time is later than now, the difference is negative, and the check is
        // skipped.
        if (now - lastCheck < CHECK_INTERVAL_MS) {
            Log.d(TAG, "Automatická kontrola přeskočena (příliš brzy)")
            return
        }

        // The timestamp is saved before the network work. A failed fetch or download therefore
        // still waits the full interval before the next automatic try.
        prefs.edit().putLong(PREFS_KEY_LAST_CHECK, now).apply()
        onUpdatePush(context)
    }

    // ── Oznámení o aktualizaci (FCM push) – bez týdenního čekání ─────────────

    suspend fun onUpdatePush(context: Context) {
        // Either lookup failing ends the check silently, with no user feedback.
        val currentVersionCode = getCurrentVersionCode(context) ?: return
        val remoteVersionCode  = fetchRemoteVersionCode() ?: return

        // Only a strictly greater remote code counts as new; equal codes are treated as up to
        // date.
        if (remoteVersionCode <= currentVersionCode) {
            Log.d(TAG, "Automatická kontrola: aktuální verze (local=$currentVersionCode)")
            return
        }

        Log.d(TAG, "Automatická kontrola: nová verze $remoteVersionCode – stahuji…")
        // A failed or rejected download posts no notification.
        val apkFile = downloadApk(context) ?: return
        showInstallNotification(context, apkFile)
    }

    // ── Manuální kontrola ────────────────────────────────────────────────────

    suspend fun checkManually(context: Context) {
        val currentVersionCode = getCurrentVersionCode(context) ?: return
        // This value is not returned early on null, so the failure can be reported with a toast.
        val remoteVersionCode  = fetchRemoteVersionCode()

        if (remoteVersionCode == null) {
            // Toasts and dialogs must be created on the main thread, while this suspend function
            // may run on a background dispatcher.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, context.getString(R.string.update_check_failed), Toast.LENGTH_LONG).show()
            }
            return
        }

        if (remoteVersionCode <= currentVersionCode) {
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    context.getString(R.string.update_latest_version, remoteVersionName),
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }

        // Nová verze dostupná → zobrazit dialog s nabídkou aktualizace
        withContext(Dispatchers.Main) {
            // The context must be able to host a dialog, such as an Activity.
            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.update_available_title))
                .setMessage(context.getString(R.string.update_available_message, remoteVersionName))
                .setPositiveButton(context.getString(R.string.update_btn_update)) { _, _ ->
                    showDownloadProgressDialog(context)
                }
                .setNegativeButton(context.getString(R.string.update_btn_later), null)
                .show()
        }
    }

    // ── Dialog s progress barem pro stahování ─────────────────────────────────

    internal fun showDownloadProgressDialog(context: Context) {
        // A maximum of 100 matches the 0–100 percent that downloadApk reports.
        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            isIndeterminate = false
            progress = 0
        }
        val statusText = TextView(context).apply {
            text = context.getString(R.string.update_preparing)
            setPadding(0, 16, 0, 0)
        }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 40, 60, 20)
            addView(progressBar)
            addView(statusText)
        }

        val dialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.update_downloading_title))
            .setView(layout)
            .setCancelable(false)
            .create()
        dialog.show()

        // This scope is not tied to the dialog or any lifecycle, so the download runs until it
        // finishes or fails.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            // The callback runs on the IO thread after every chunk of up to 8192 bytes. Each call
            // posts a main-thread coroutine to update the views. For example, 12.34 MB is shown as
            // "12.3".
            val apkFile = downloadApk(context) { percent, downloadedMb, totalMb ->
                CoroutineScope(Dispatchers.Main).launch {
                    progressBar.progress = percent
                    // totalMb is 0.0 when the server sent no length, so the text without a total
                    // is shown.
                    if (totalMb > 0) {
                        statusText.text = context.getString(
                            R.string.update_progress,
                            "%.1f".format(downloadedMb),
                            "%.1f".format(totalMb),
                            percent
                        )
                    } else {
                        statusText.text = context.getString(
                            R.string.update_progress_unknown,
                            "%.1f".format(downloadedMb)
                        )
                    }
                }
            }

            withContext(Dispatchers.Main) {
                dialog.dismiss()
                if (apkFile != null) {
                    launchInstall(context, apkFile)
                } else {
                    Toast.makeText(context, context.getString(R.string.update_download_failed), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ── Interní pomocné metody ────────────────────────────────────────────────

    private suspend fun fetchRemoteVersionCode(): Int? = withContext(Dispatchers.IO) {
        // Any network, HTTP error or JSON failure, including a missing versionCode, yields null.
        try {
            val conn = (URL(VERSION_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 10_000
            }
            val json = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            val obj = JSONObject(json)
            // The name is stored before versionCode is read, so it is updated even when getInt
            // then throws.
            cachedRemoteVersionName = obj.optString("versionName", "")
            obj.getInt("versionCode")
        } catch (e: Exception) {
            Log.e(TAG, "Chyba načítání version.json: ${e.message}")
            null
        }
    }

    private fun getCurrentVersionCode(context: Context): Int? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: Exception) {
        Log.e(TAG, "Nelze zjistit versionCode: ${e.message}")
        null
    }

    /**
     * Stáhne APK. Volitelný [onProgress] callback: (procenta 0–100, staženo MB, celková MB).
     */
    internal suspend fun downloadApk(
        context: Context,
        onProgress: ((percent: Int, downloadedMb: Double, totalMb: Double) -> Unit)? = null
    ): File? = withContext(Dispatchers.IO) {
        try {
            val conn = (URL(APK_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 30_000; readTimeout = 120_000
            }
            conn.connect()

            // Only HTTP 200 is accepted; any other status returns null without creating the file.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Stažení APK selhalo: HTTP ${conn.responseCode}")
                conn.disconnect()
                return@withContext null
            }

            // This is -1 when the server sends no Content-Length; the later checks treat that as
            // unknown.
            val totalBytes = conn.contentLengthLong
            val dir  = File(context.cacheDir, "updates").also { it.mkdirs() }
            // The fixed name means each download overwrites the previous one.
            val file = File(dir, "update.apk")

            conn.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buf = ByteArray(8192)
                    var downloadedBytes = 0L
                    var bytesRead: Int
                    while (input.read(buf).also { bytesRead = it } != -1) {
                        output.write(buf, 0, bytesRead)
                        downloadedBytes += bytesRead
                        if (onProgress != null) {
                            // Multiplying before dividing keeps whole-number precision. For
                            // example, 5,242,880 of 20,971,520 bytes gives 524,288,000 /
                            // 20,971,520 = 25. The Long arithmetic keeps the product from
                            // overflowing.
                            val percent = if (totalBytes > 0)
                                (downloadedBytes * 100 / totalBytes).toInt()
                            else 0
                            // This divides by 1,048,576 bytes per MiB, so 5,242,880 bytes becomes
                            // 5.0.
                            val dlMb  = downloadedBytes / 1_048_576.0
                            val totMb = if (totalBytes > 0) totalBytes / 1_048_576.0 else 0.0
                            onProgress(percent, dlMb, totMb)
                        }
                    }
                    output.flush()
                }
            }
            conn.disconnect()

            // A truncated transfer is detected only when the length was known. A short file is
            // deleted so a partial APK is never returned.
            if (totalBytes > 0 && file.length() != totalBytes) {
                Log.e(TAG, "APK nekompletní: ${file.length()} / $totalBytes B")
                file.delete()
                return@withContext null
            }

            // Any file under 1,000,000 bytes is rejected, even when its length matches the header.
            // This catches small error bodies served with status 200.
            if (file.length() < 1_000_000L) {
                Log.e(TAG, "APK příliš malé (${file.length()} B) – pravděpodobně chyba")
                file.delete()
                return@withContext null
            }

            Log.d(TAG, "APK staženo kompletně: ${file.length()} B")
            file
        } catch (e: Exception) {
            Log.e(TAG, "Chyba stahování APK: ${e.message}")
            null
        }
    }

    fun launchInstall(context: Context, apkFile: File) {
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", apkFile
        )
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets this start from a non-Activity context. The read-grant flag lets the
            // installer open the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }.also { context.startActivity(it) }
        Log.d(TAG, "Spuštěna instalace APK")
    }

    /** Smaže staré APK soubory z cache direktoru. */
    fun cleanOldApks(context: Context) {
        try {
            val dir = File(context.cacheDir, "updates")
            // This deletes every file in the folder, including update.apk. listFiles returns null
            // when the folder does not exist, so nothing happens then.
            dir.listFiles()?.forEach { it.delete() }
            Log.d(TAG, "Stare APK soubory smazany")
        } catch (e: Exception) {
            Log.w(TAG, "Chyba pri mazani starych APK: ${e.message}")
        }
    }

    private fun showInstallNotification(context: Context, apkFile: File) {
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", apkFile
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
        // its extras. The IMMUTABLE flag keeps the receiver from altering the intent.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, installIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Kanál jinak zakládá až SmsReplyService; bez něj by Android 8+ oznámení tiše zahodil.
        SmsReplyService.createChannel(context)
        // The fixed NOTIF_ID of 42 makes a repeated post replace the earlier notification instead
        // of stacking. Auto-cancel removes the notification once it is tapped.
        val notification = NotificationCompat.Builder(context, SmsReplyService.CHANNEL_ID)
            .setContentTitle(context.getString(R.string.update_notification_title))
            .setContentText(context.getString(R.string.update_notification_text))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIF_ID, notification)
        Log.d(TAG, "Notifikace o aktualizaci zobrazena (automatická)")
    }
}
