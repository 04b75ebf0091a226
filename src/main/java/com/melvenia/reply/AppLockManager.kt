package com.melvenia.reply

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * App-lock (PIN 4-6 + volitelně opakovaně biometric). Ukládá hash PINu +
 * timestamp posledního "aktivního" okamžiku + zda je uživatel v aktuální
 * relaci aktivně odemknutý.
 *
 * Použití:
 *  - [isLockEnabled] — je nastavený PIN? (jinak app nikdy nezobrazuje lock screen)
 *  - [shouldLock] — má se LockActivity zobrazit? (enabled && (unlockedInSession == false
 *    || (čas od posledního marku) > timeout))
 *  - [markUnlocked] / [markActive] — po úspěšném odemknutí / při návratu do app
 *  - [setupPin] / [verifyPin] — nastavení + ověření
 *
 * Úložiště: EncryptedSharedPreferences.
 */
object AppLockManager {

    private const val TAG = "AppLockManager"
    private const val PREFS_NAME = "MissCallSecurity"

    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_PIN_SALT = "pin_salt"
    private const val KEY_ENABLED = "lock_enabled"
    private const val KEY_BIOMETRIC = "biometric_enabled"
    private const val KEY_LAST_ACTIVE_MS = "last_active_ms"
    private const val KEY_TIMEOUT_MIN = "timeout_minutes"
    private const val KEY_ONBOARDING_DONE = "onboarding_done"

    /**
     * Webový "PIN resetovací" sentinel — pokud web zapíše Unix timestamp do
     * `security.pinResetRequestedAt` a je vyšší než [KEY_RESET_CHECKPOINT],
     * při dalším volání [checkResetFromWeb] se PIN resetuje a uložíme nový checkpoint.
     */
    private const val KEY_RESET_CHECKPOINT = "reset_checkpoint_ms"

    /** Defaultní timeout (min) — 5 min. */
    const val DEFAULT_TIMEOUT_MIN = 5

    /** Nabízené hodnoty timeoutu (v minutách). */
    val TIMEOUT_CHOICES = intArrayOf(1, 3, 5, 10, 15, 30)

    /** Runtime flag — jestli byl uživatel v aktuální relaci odemčen. */
    @Volatile
    private var unlockedInSession: Boolean = false

    /**
     * Built once per process and then cached. It is volatile so a thread reading outside the lock
     * sees the finished instance.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    private fun getPrefs(context: Context): SharedPreferences {
        val cached = prefs
        if (cached != null) return cached
        return synchronized(this) {
            prefs ?: run {
                val built = try {
                    val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                    EncryptedSharedPreferences.create(
                        PREFS_NAME,
                        masterKeyAlias,
                        context.applicationContext,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                    )
                } catch (e: Exception) {
                    // The fallback uses a separate file name, so values written to one file are
                    // not read from the other.
                    Log.e(TAG, "EncryptedSharedPreferences selhalo, fallback na MODE_PRIVATE", e)
                    context.applicationContext.getSharedPreferences(
                        "${PREFS_NAME}_plain",
                        Context.MODE_PRIVATE,
                    )
                }
                prefs = built
                built
            }
        }
    }

    // ─── Onboarding ───────────────────────────────────────────────────────

    fun isOnboardingDone(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_ONBOARDING_DONE, false)

    fun markOnboardingDone(context: Context) {
        getPrefs(context).edit().putBoolean(KEY_ONBOARDING_DONE, true).apply()
    }

    // ─── Stav ──────────────────────────────────────────────────────────────

    fun isLockEnabled(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_ENABLED, false) && getPrefs(context).contains(KEY_PIN_HASH)

    /**
     * Biometric counts only while a PIN lock is enabled, so removing the PIN also makes this
     * false.
     */
    fun isBiometricEnabled(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_BIOMETRIC, false) && isLockEnabled(context)

    fun setBiometricEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_BIOMETRIC, enabled).apply()
    }

    fun getTimeoutMinutes(context: Context): Int =
        getPrefs(context).getInt(KEY_TIMEOUT_MIN, DEFAULT_TIMEOUT_MIN)

    fun setTimeoutMinutes(context: Context, minutes: Int) {
        getPrefs(context).edit().putInt(KEY_TIMEOUT_MIN, minutes).apply()
    }

    // ─── PIN operace ───────────────────────────────────────────────────────

    /** Nastaví nový PIN (4-6 číslic). Vrátí true pokud úspěch. */
    fun setupPin(context: Context, pin: String): Boolean {
        // Only 4 to 6 digit PINs are accepted. Anything else leaves the stored PIN unchanged.
        if (pin.length !in 4..6 || !pin.all { it.isDigit() }) return false
        // Each new PIN gets a fresh 16-byte salt, stored as 32 hex characters next to the hash.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = hashPin(pin, salt)
        getPrefs(context).edit()
            .putString(KEY_PIN_SALT, salt.toHex())
            .putString(KEY_PIN_HASH, hash)
            .putBoolean(KEY_ENABLED, true)
            .apply()
        // Marking unlocked and active right away keeps shouldLock false immediately after setup.
        unlockedInSession = true  // user právě nastavil PIN = je přihlášený
        markActive(context)
        return true
    }

    /** Ověří zadaný PIN. */
    fun verifyPin(context: Context, pin: String): Boolean {
        // With no salt or no hash stored, every PIN fails.
        val saltHex = getPrefs(context).getString(KEY_PIN_SALT, null) ?: return false
        val storedHash = getPrefs(context).getString(KEY_PIN_HASH, null) ?: return false
        val actualHash = hashPin(pin, saltHex.fromHex())
        return storedHash == actualHash
    }

    /** Vymaže PIN + biometric flag. Po smazání je app v "neuzamčeném" stavu. */
    fun removeLock(context: Context) {
        getPrefs(context).edit()
            .remove(KEY_PIN_HASH)
            .remove(KEY_PIN_SALT)
            .putBoolean(KEY_ENABLED, false)
            .putBoolean(KEY_BIOMETRIC, false)
            .apply()
        // The session counts as unlocked, so no lock screen follows removal.
        unlockedInSession = true
    }

    private fun hashPin(pin: String, salt: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The salt goes in before the PIN. Setup and verify must hash in the same order, or stored
        // hashes stop matching. The result is 64 hex characters.
        md.update(salt)
        md.update(pin.toByteArray(Charsets.UTF_8))
        return md.digest().toHex()
    }

    // ─── Session & timer ───────────────────────────────────────────────────

    /** Označí že user byl právě aktivní. */
    fun markActive(context: Context) {
        getPrefs(context).edit()
            .putLong(KEY_LAST_ACTIVE_MS, System.currentTimeMillis())
            .apply()
    }

    /** Je user v této relaci už odemčený? */
    fun isUnlockedInSession(): Boolean = unlockedInSession

    /** Po úspěšném unlocku — jen v paměti, žádný persistent flag. */
    fun markUnlocked(context: Context) {
        unlockedInSession = true
        markActive(context)
    }

    /** Force-lock. */
    fun lockNow(context: Context) {
        // A zero timestamp also makes the timeout check fail until markActive runs again.
        unlockedInSession = false
        getPrefs(context).edit().putLong(KEY_LAST_ACTIVE_MS, 0L).apply()
    }

    /**
     * Má se teď zobrazit lock screen?
     */
    fun shouldLock(context: Context): Boolean {
        if (!isLockEnabled(context)) return false
        // This flag lives only in memory, so a new process always starts locked while a PIN is
        // set.
        if (!unlockedInSession) return true
        val last = getPrefs(context).getLong(KEY_LAST_ACTIVE_MS, 0L)
        // Example: 5 minutes gives 300000 ms. The lock shows only when strictly more than that has
        // passed since the last mark.
        val timeoutMs = getTimeoutMinutes(context) * 60_000L
        val elapsed = System.currentTimeMillis() - last
        return elapsed > timeoutMs
    }

    /**
     * Zkontroluje Firestore `security.pinResetRequestedAt`. Pokud web nastavil
     * reset a je novější než poslední checkpoint (KEY_RESET_CHECKPOINT), PIN
     * se smaže (android lokálně) a uloží nový checkpoint.
     */
    fun checkResetFromWeb(context: Context, onDone: (resetApplied: Boolean) -> Unit) {
        val user = Firebase.auth.currentUser
        val uid: String? = user?.uid
        // Without a signed-in user the callback runs at once with false.
        if (uid == null) { onDone(false); return }
        val docRef = Firebase.firestore.collection("users").document(uid)
        docRef.get().addOnSuccessListener { doc ->
            // Fallback na vnořenou mapu {security: {pinResetRequestedAt: Long}}
            val tsMs: Long = doc.getLong("security.pinResetRequestedAt")
                ?: ((doc.get("security") as? Map<*, *>)?.get("pinResetRequestedAt") as? Long)
                ?: 0L
            // The checkpoint makes each web timestamp apply only once. A zero or absent timestamp
            // never resets the PIN.
            val checkpoint = getPrefs(context).getLong(KEY_RESET_CHECKPOINT, 0L)
            if (tsMs > checkpoint && tsMs > 0L) {
                Log.i(TAG, "PIN reset požadovaný z webu (ts=$tsMs > checkpoint=$checkpoint)")
                removeLock(context)
                // The checkpoint is written after the lock is removed, so a repeat call with the
                // same timestamp reports false.
                getPrefs(context).edit().putLong(KEY_RESET_CHECKPOINT, tsMs).apply()
                onDone(true)
            } else {
                onDone(false)
            }
        }.addOnFailureListener { e ->
            Log.w(TAG, "checkResetFromWeb selhalo", e)
            // onDone runs exactly once on every path, including failure.
            onDone(false)
        }
    }

    // ─── Hex helpers ───────────────────────────────────────────────────────
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    /**
     * Each byte is two lowercase hex digits. For example, byte -1 becomes "ff", which parses to
     * 255 and converts back to -1. The input must have even length.
     */
    private fun String.fromHex(): ByteArray =
        ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
