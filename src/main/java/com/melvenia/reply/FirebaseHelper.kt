/*
 * Reads and writes Firestore data for reply profiles, send history and opt-out handling through
 * one shared Firestore instance. Each owner has one document in "user_settings" whose "profiles"
 * array holds one map per profile; the loaders fetch that document, drop entries flagged "deleted"
 * and turn the rest into Profile objects through ProfileParser. saveProfile edits one entry of
 * that array inside a transaction, and the history methods append documents under the owner's
 * "sms_history" entry. Every suspend method catches its own exceptions, logs them and returns a
 * fallback value, so callers never see a Firestore failure.
 */
package com.melvenia.reply

import android.util.Log
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.tasks.await
import java.util.UUID

object FirebaseHelper {

    private const val TAG = "FirebaseHelper"
    /**
     * The settings are applied when the object is first used, before any query here runs; with
     * persistence on, reads can be served from the local cache when the device is offline.
     */
    private val db = Firebase.firestore.apply {
        firestoreSettings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(true)
            .build()
    }

    // ── Public API ──────────────────────────────────────────────────────────

    /**
     * Načte jeden konkrétní profil. Vrátí null pokud neexistuje / nemá přístup.
     */
    suspend fun loadProfile(ownerId: String, profileId: String): Profile? {
        return try {
            val doc = db.collection("user_settings").document(ownerId).get().await()
            // A missing owner document and a failed read both end as null, so callers cannot tell
            // them apart.
            if (!doc.exists()) return null

            // Array elements that are not maps are dropped silently, and a missing or non-list
            // "profiles" field returns null.
            val profileMaps = (doc.get("profiles") as? List<*>)?.filterIsInstance<Map<String, Any>>() ?: return null
            // Only the first entry with a matching id that is not soft-deleted is parsed; a
            // deleted match counts as not found.
            profileMaps.firstOrNull { it["id"] == profileId && it["deleted"] != true }?.let { map ->
                return ProfileParser.parseProfile(map)
            }
            null
        } catch (e: Exception) {
            Log.e(TAG, "Chyba při načítání profilu", e)
            null
        }
    }

    /**
     * Načte všechny dostupné profily.
     */
    suspend fun loadAllProfiles(ownerId: String): List<Profile> {
        return try {
            val doc = db.collection("user_settings").document(ownerId).get().await()
            // A missing document, a missing "profiles" field and an error all give an empty list.
            if (!doc.exists()) return emptyList()
            val profileMaps = (doc.get("profiles") as? List<*>)?.filterIsInstance<Map<String, Any>>() ?: return emptyList()
            profileMaps.filter { it["deleted"] != true }.map { ProfileParser.parseProfile(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Chyba při načítání profilů", e)
            emptyList()
        }
    }

    /**
     * Načte vlastní nastavení majitele.
     * Vrátí Pair(seznam profilů, existuje dokument)
     */
    suspend fun loadOwnSettings(userId: String): Pair<List<Profile>, Boolean> {
        return try {
            val doc = db.collection("user_settings").document(userId).get().await()
            // The Boolean tells whether the document exists, but a failed read also reports false,
            // so false can mean "absent" or "unreadable".
            if (!doc.exists()) return Pair(emptyList(), false)

            // The document exists but has no usable profiles array, so it is reported as existing
            // with no profiles.
            val profileMaps = (doc.get("profiles") as? List<*>)?.filterIsInstance<Map<String, Any>>()
                ?: return Pair(emptyList(), true)

            val profiles = profileMaps.filter { it["deleted"] != true }.map { ProfileParser.parseProfile(it) }
            Pair(profiles, true)
        } catch (e: Exception) {
            Log.e(TAG, "Chyba při načítání vlastních nastavení", e)
            Pair(emptyList(), false)
        }
    }

    /**
     * Najde vlastníka, který přiřadil tento e-mail jako podřízený.
     * Vrátí Pair(ownerId, profileIds)
     */
    suspend fun findOwnerForSubordinate(email: String): Pair<String, List<String>?>? {
        return try {
            val snapshot = db.collection("user_settings")
                .whereArrayContains("allowedEmails", email)
                .get()
                .await()

            // No owner lists this address in "allowedEmails", so the caller gets null rather than
            // an owner.
            if (snapshot.isEmpty) return null

            // If several owners list the same address, only the first document in the query result
            // is used.
            val ownerDoc = snapshot.documents[0]
            val ownerId = ownerDoc.id

            val allowedUsers = (ownerDoc.get("allowedUsers") as? List<*>)?.filterIsInstance<Map<String, Any>>()
            val userEntry = allowedUsers?.firstOrNull { it["email"] == email }
            // The ids come from the matching "allowedUsers" entry; a missing entry, missing field
            // or empty list all become null, so an empty selection and no selection look the same
            // to the caller.
            val profileIds = (userEntry?.get("profileIds") as? List<*>)
                ?.filterIsInstance<String>()
                ?.takeIf { it.isNotEmpty() }

            Log.d(TAG, "Nalezen vlastník: $ownerId, profily: $profileIds")
            Pair(ownerId, profileIds)
        } catch (e: Exception) {
            Log.e(TAG, "Chyba při hledání vlastníka", e)
            null
        }
    }

    /**
     * Uloží změny profilu do Firestore.
     */
    suspend fun saveProfile(ownerId: String, updatedProfile: Profile): Boolean {
        return try {
            val docRef = db.collection("user_settings").document(ownerId)
            // Read and write run in one transaction, so a change made by another client in between
            // makes Firestore run it again instead of being overwritten.
            db.runTransaction { transaction ->
                val doc = transaction.get(docRef)
                // Returning false from the transaction makes no write, and await then yields false
                // to the caller.
                if (!doc.exists()) return@runTransaction false

                val profileMaps = (doc.get("profiles") as? List<*>)?.filterIsInstance<Map<String, Any>>()?.toMutableList() ?: return@runTransaction false
                // The lookup ignores the "deleted" flag, so a soft-deleted profile with this id is
                // still updated.
                val index = profileMaps.indexOfFirst { it["id"] == updatedProfile.id }
                if (index == -1) return@runTransaction false

                // Only "serviceEnabled" and "temporaryDisable" are replaced; every other key in
                // the stored entry keeps its current value.
                val mutableMap = profileMaps[index].toMutableMap()
                mutableMap["serviceEnabled"] = updatedProfile.serviceEnabled
                mutableMap["temporaryDisable"] = mapOf(
                    "enabled" to updatedProfile.temporaryDisable.enabled,
                    "until" to updatedProfile.temporaryDisable.until
                )
                profileMaps[index] = mutableMap
                // This writes the whole "profiles" array back, with the other entries as this
                // transaction read them.
                transaction.update(docRef, "profiles", profileMaps)
                true
            }.await().also { if (it) Log.d(TAG, "Profil uložen: ${updatedProfile.id}") }
        } catch (e: Exception) {
            Log.e(TAG, "Chyba při ukládání profilu", e)
            false
        }
    }

    /**
     * Zapíše záznam o odeslané SMS do historie vlastníka.
     */
    suspend fun saveToHistory(
        ownerId: String,
        profileId: String?,
        profileName: String?,
        phoneNumber: String?,
        message: String?
    ) {
        try {
            // add() creates a document with a generated id, so each call makes a new record; the
            // timestamp is filled in by the server, not the device clock.
            db.collection("sms_history").document(ownerId).collection("messages")
                .add(mapOf(
                    "timestamp" to FieldValue.serverTimestamp(),
                    "phoneNumber" to phoneNumber,
                    "message" to message,
                    "profileId" to profileId,
                    "profileName" to profileName,
                    "status" to "sent"
                ))
                .await()
            Log.d(TAG, "SMS uložena do historie")
        } catch (e: Exception) {
            // Failures are only logged; the caller cannot learn that the record was not written.
            Log.e(TAG, "Chyba při ukládání do historie", e)
        }
    }

    /**
     * Zaloguje přeskočené SMS do historie.
     */
    suspend fun saveSkippedToHistory(
        ownerId: String,
        profileId: String?,
        profileName: String?,
        phoneNumber: String?,
        skipReason: String?
    ) {
        try {
            // Same layout as saveToHistory, but with status "skipped", a "skipReason" field and no
            // "message" field.
            db.collection("sms_history").document(ownerId).collection("messages")
                .add(mapOf(
                    "timestamp" to FieldValue.serverTimestamp(),
                    "phoneNumber" to phoneNumber,
                    "profileId" to profileId,
                    "profileName" to profileName,
                    "status" to "skipped",
                    "skipReason" to skipReason
                ))
                .await()
            Log.d(TAG, "Neodeslání zalogováno: $skipReason")
        } catch (e: Exception) {
            Log.w(TAG, "Chyba při ukládání skipped do historie", e)
        }
    }

    /**
     * Přidá real-time listener na profil. Vrací ListenerRegistration pro odhlášení.
     * Volá onUpdate při každé změně dokumentu.
     */
    fun addProfileListener(
        ownerId: String,
        profileId: String,
        onUpdate: (Profile) -> Unit
    ): ListenerRegistration {
        // The listener stays active until the caller calls remove() on the returned registration;
        // the callback fires for any change to the owner document, even if this profile is
        // unchanged.
        return db.collection("user_settings").document(ownerId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.w(TAG, "Chyba real-time listeneru", error)
                    return@addSnapshotListener
                }
                // A deleted document, a missing array or a profile that is missing or soft-deleted
                // produces no callback, so the caller keeps its last known profile.
                if (snapshot == null || !snapshot.exists()) return@addSnapshotListener
                val profileMaps = (snapshot.get("profiles") as? List<*>)?.filterIsInstance<Map<String, Any>>()
                    ?: return@addSnapshotListener
                val profileMap = profileMaps.firstOrNull {
                    it["id"] == profileId && it["deleted"] != true
                } ?: return@addSnapshotListener
                Log.d(TAG, "Real-time update profilu $profileId")
                onUpdate(ProfileParser.parseProfile(profileMap))
            }
    }

    /**
     * Vrátí true pokud je dané číslo v opt-out seznamu vlastníka.
     * Při chybě vrací false.
     */
    suspend fun isOptedOut(ownerId: String, phoneNumber: String): Boolean {
        return try {
            // Spaces, dashes and parentheses are removed so formatted input matches the stored
            // document id, e.g. "(12) 34-56" becomes "123456"; other characters such as "+" are
            // kept.
            val normalized = phoneNumber.replace(Regex("[\\s\\-()]"), "")
            val doc = db.collection("optout")
                .document(ownerId)
                .collection("numbers")
                .document(normalized)
                .get()
                .await()
            if (!doc.exists()) return false
            // A record that is already anonymized no longer blocks the number.
            if (doc.getBoolean("anonymized") == true) return false
            // Auto-anonymize after 90 days
            val ts = doc.getTimestamp("timestamp")?.toDate()
            // The cutoff is 90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms; the L suffix keeps this
            // multiplication in Long, because the result is larger than Int can hold.
            if (ts != null && System.currentTimeMillis() - ts.time > 90L * 24 * 60 * 60 * 1000) {
                // The record is not removed: the number is cleared and the flag set. The update is
                // not awaited, so this method returns false without waiting for the write, and a
                // failed write does not reach the catch block.
                doc.reference.update(mapOf("phoneNumber" to null, "anonymized" to true))
                return false
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "Opt-out check failed: ${e.message}")
            false
        }
    }

    /**
     * Vrátí opt-out text pro daného vlastníka a pokud je opt-out zapnutý.
     * Pokud je přiloženo číslo volajícího, vygeneruje unikátní opt-out token v Firestore.
     * Při jakékoliv chybě vrací null.
     */
    suspend fun getOptoutText(ownerId: String, phoneNumber: String? = null): String? {
        return try {
            val doc = db.collection("user_settings").document(ownerId).get().await()
            // A missing field counts as disabled, and so does a missing owner document, because
            // getBoolean then gives null.
            val optoutEnabled = doc.getBoolean("optoutEnabled") ?: false
            if (!optoutEnabled) return null

            // When no preset is stored, preset "5" is used, and an unknown value falls to the else
            // branch below.
            val preset = doc.getString("optoutPreset") ?: "5"

            // Stáhneme textový prefix z konstant (aplikace ví co napsat)
            val text = if (preset == "custom") {
                // The "custom" preset reads the owner's own text and falls back to the same text
                // as preset "5" when none is stored.
                doc.getString("optoutCustomText") ?: "Odhlášení:"
            } else {
                when (preset) {
                    "1"  -> "Pro odhlášení z auto-odpovědí klikněte zde:"
                    "2"  -> "Nechcete dostávat auto-odpovědi? Odhlaste se:"
                    "3"  -> "Odhlášení z automatických odpovědí:"
                    "4"  -> "Kliknutím se odhlásíte z auto-odpovědí:"
                    "5"  -> "Odhlášení:"
                    "6"  -> "Aut. odpověď. Odhlášení:"
                    "7"  -> "Toto je automatická zpráva. Odhlášení:"
                    "8"  -> "Pro zastavení auto-odpovědí:"
                    "9"  -> "Nechcete tyto zprávy? Odhlaste se:"
                    "10" -> "Aut. odpověď | odhlásit:"
                    else -> "Odhlášení:"
                }
            }

            // Without a phone number only the prefix text is returned, and no token document is
            // written.
            if (phoneNumber == null) return text

            // Vygeneruj opt-out token — odeslaná zpráva obsahuje jen krátký odkaz
            val token = UUID.randomUUID().toString().substring(0, 8)
            // The token is the first eight hex characters of a random UUID and is used as the
            // document id, so the link can later be resolved to this owner and number; the text is
            // returned only after the write succeeds, and a failed write makes the method return
            // null.
            db.collection("optout_tokens").document(token).set(
                mapOf("ownerId" to ownerId, "phoneNumber" to phoneNumber,
                      "timestamp" to FieldValue.serverTimestamp(),
                      "used" to false)
            ).await()
            "$text\noptout.example/s?k=$token"
        } catch (e: Exception) {
            Log.w(TAG, "Opt-out text fetch failed: ${e.message}")
            null
        }
    }

    // ── Parsing helpers ─────────────────────────────────────────────────────

    fun parseProfile(map: Map<String, Any>): Profile {
        // A missing or malformed "temporaryDisable" map gives a disabled state with no end time.
        val tdMap = map["temporaryDisable"] as? Map<*, *>
        val tempDisable = TemporaryDisable(
            enabled = (tdMap?.get("enabled") as? Boolean) ?: false,
            until = tdMap?.get("until") as? String
        )
        // Event entries that are not maps are skipped, not turned into empty events.
        val oneTimeEvents = (map["oneTimeEvents"] as? List<*>)?.filterIsInstance<Map<String, Any>>()
            ?.map { parseOneTimeEvent(it) } ?: emptyList()
        val recurringEvents = (map["recurringEvents"] as? List<*>)?.filterIsInstance<Map<String, Any>>()
            ?.map { parseRecurringEvent(it) } ?: emptyList()

        // Missing fields get defaults; a missing serviceEnabled counts as enabled. smsCooldown
        // accepts any Number and is raised to at least 30, e.g. 10 becomes 30, 45 stays 45, and a
        // missing value gives 30.
        return Profile(
            id = map["id"] as? String ?: "",
            name = map["name"] as? String ?: "",
            phoneNumber = map["phoneNumber"] as? String ?: "",
            icon = map["icon"] as? String ?: "📱",
            defaultMessage = map["defaultMessage"] as? String ?: "",
            serviceEnabled = map["serviceEnabled"] as? Boolean ?: true,
            serviceToggleLocked = map["serviceToggleLocked"] as? Boolean ?: false,
            blockLandline = map["blockLandline"] as? Boolean ?: false,
            temporaryDisable = tempDisable,
            oneTimeEvents = oneTimeEvents,
            recurringEvents = recurringEvents,
            smsCooldown = (map["smsCooldown"] as? Number)?.toInt()?.coerceAtLeast(30) ?: 30
        )
    }

    /**
     * Missing start or end times default to the whole day, 00:00 to 23:59; a missing list gives no
     * slots.
     */
    private fun parseTimeSlots(map: Map<String, Any>): List<TimeSlot> =
        (map["timeSlots"] as? List<*>)?.filterIsInstance<Map<String, Any>>()?.map {
            TimeSlot(start = it["start"] as? String ?: "00:00", end = it["end"] as? String ?: "23:59")
        } ?: emptyList()

    private fun parseOneTimeEvent(map: Map<String, Any>): OneTimeEvent {
        val id = map["id"] as? String ?: ""
        val name = map["name"] as? String ?: ""
        val message = map["message"] as? String ?: ""
        // Firestore returns whole numbers as Long, so only those are read; a priority stored with
        // a fractional part is not a Long and falls back to 0.
        val priority = (map["priority"] as? Long)?.toInt() ?: 0
        // "dateFrom" is read first, then "date", so entries stored under either key give the same
        // start date; if both are missing it is an empty string.
        val dateFrom = (map["dateFrom"] as? String) ?: (map["date"] as? String) ?: ""
        val dateTo = map["dateTo"] as? String
        val startTime = map["startTime"] as? String ?: "00:00"
        val endTime = map["endTime"] as? String ?: "23:59"
        return OneTimeEvent(
            id = id, name = name, message = message, priority = priority,
            dateFrom = dateFrom, dateTo = dateTo,
            startTime = startTime, endTime = endTime,
            timeSlots = parseTimeSlots(map)
        )
    }

    private fun parseRecurringEvent(map: Map<String, Any>): RecurringEvent {
        // Day values that are not strings are dropped, and a missing list gives an event with no
        // days.
        val days = (map["days"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        return RecurringEvent(
            id = map["id"] as? String ?: "",
            name = map["name"] as? String ?: "",
            message = map["message"] as? String ?: "",
            priority = (map["priority"] as? Long)?.toInt() ?: 0,
            days = days,
            startTime = map["startTime"] as? String ?: "00:00",
            endTime = map["endTime"] as? String ?: "23:59",
            timeSlots = parseTimeSlots(map)
        )
    }
}
