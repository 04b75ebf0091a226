package com.melvenia.reply

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paměťová cache spárovaného profilu + lokální záloha v SharedPreferences ("MelveNiaReply"),
 * aby MissedCallReceiver odpověděl i bez Firestoru. Hlídá také cooldown na číslo.
 */
object SettingsCache {

    private const val TAG = "SettingsCache"
    private const val PREFS_NAME = "MelveNiaReply"
    private const val KEY_PROFILE_BACKUP = "profileBackup"
    private const val STALE_AFTER_MS = 5L * 60 * 1000 // 5 min

    @Volatile var ownerId: String? = null
        private set
    @Volatile var profileId: String? = null
        private set
    @Volatile var profile: Profile? = null
        private set
    @Volatile private var refreshedAt = 0L

    /** Čas poslední odeslané SMS podle čísla volajícího. */
    private val lastSmsAt = mutableMapOf<String, Long>()

    /** Prázdná cache, nebo déle než 5 min neobnovená z Firestoru. */
    val isStale: Boolean
        get() = profile == null || System.currentTimeMillis() - refreshedAt > STALE_AFTER_MS

    fun updateProfile(ownerId: String, profileId: String, profile: Profile) {
        this.ownerId = ownerId
        this.profileId = profileId
        this.profile = profile
        refreshedAt = System.currentTimeMillis()
    }

    /** Uloží profil a jeho id jako lokální zálohu (JSON, který čte ProfileParser). */
    fun persist(context: Context) {
        val p = profile ?: return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("ownerId", ownerId)
            .putString("profileId", profileId)
            .putString(KEY_PROFILE_BACKUP, JSONObject(toMap(p)).toString())
            .apply()
        Log.d(TAG, "Záloha profilu ${p.id} uložena")
    }

    /** Obnoví id a profil z lokální zálohy; cache zůstává "stale", aby se příště zkusil Firestore. */
    fun loadFromPrefs(context: Context): Profile? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_PROFILE_BACKUP, null) ?: return null
        return try {
            @Suppress("UNCHECKED_CAST")
            val restored = ProfileParser.parseProfile(fromJson(JSONObject(json)) as Map<String, Any?>)
            ownerId = prefs.getString("ownerId", null)
            profileId = prefs.getString("profileId", null)
            profile = restored
            Log.d(TAG, "Profil ${restored.id} obnoven z lokální zálohy")
            restored
        } catch (e: Exception) {
            Log.e(TAG, "Lokální záloha profilu nečitelná: ${e.message}")
            null
        }
    }

    /** Stejnému číslu nejvýš jedna SMS za smsCooldown minut profilu. */
    fun shouldSendSms(phoneNumber: String): Boolean {
        val last = synchronized(lastSmsAt) { lastSmsAt[phoneNumber] } ?: return true
        val cooldownMs = (profile?.smsCooldown ?: 30) * 60_000L
        return System.currentTimeMillis() - last >= cooldownMs
    }

    fun markSmsSent(phoneNumber: String) {
        synchronized(lastSmsAt) { lastSmsAt[phoneNumber] = System.currentTimeMillis() }
    }

    private fun toMap(p: Profile): Map<String, Any?> = mapOf(
        "id" to p.id, "name" to p.name, "phoneNumber" to p.phoneNumber, "icon" to p.icon,
        "defaultMessage" to p.defaultMessage, "serviceEnabled" to p.serviceEnabled,
        "serviceToggleLocked" to p.serviceToggleLocked, "blockLandline" to p.blockLandline,
        "temporaryDisable" to mapOf("enabled" to p.temporaryDisable.enabled, "until" to p.temporaryDisable.until),
        "oneTimeEvents" to p.oneTimeEvents.map {
            mapOf("id" to it.id, "name" to it.name, "message" to it.message, "priority" to it.priority.toLong(),
                "dateFrom" to it.dateFrom, "dateTo" to it.dateTo, "startTime" to it.startTime,
                "endTime" to it.endTime, "timeSlots" to slotsToList(it.timeSlots))
        },
        "recurringEvents" to p.recurringEvents.map {
            mapOf("id" to it.id, "name" to it.name, "message" to it.message, "priority" to it.priority.toLong(),
                "days" to it.days, "startTime" to it.startTime, "endTime" to it.endTime,
                "timeSlots" to slotsToList(it.timeSlots), "validFrom" to it.validFrom,
                "validUntil" to it.validUntil, "exceptions" to it.exceptions)
        },
        "smsCooldown" to p.smsCooldown
    )

    private fun slotsToList(slots: List<TimeSlot>) = slots.map { mapOf("start" to it.start, "end" to it.end) }

    /** JSON zpět na mapy a seznamy; celá čísla jako Long, jak je vrací Firestore. */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        is Int -> value.toLong()
        JSONObject.NULL -> null
        else -> value
    }
}
