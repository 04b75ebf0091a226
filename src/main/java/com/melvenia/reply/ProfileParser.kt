/*
 * Builds a Profile from a loosely typed map. Each field is safe-cast, and a default is substituted
 * whenever the value is absent or has the wrong type, so a bad type yields a default instead of an
 * exception. parseProfile drives the work and passes each map entry of the two event lists to
 * parseOneTimeEvent or parseRecurringEvent. Both of those use parseTimeSlots. List entries that
 * are not maps are dropped silently rather than failing the whole profile.
 */
package com.melvenia.reply

/**
 * Parser profilu a jeho podpůrných struktur z generické mapy.
 * Chybějící nebo nesprávně typované hodnoty nahrazuje výchozími.
 */
object ProfileParser {

    fun parseProfile(map: Map<String, Any?>): Profile {
        // When this is missing, temporaryDisable comes out with enabled false and until null.
        val tempDisableMap = map["temporaryDisable"] as? Map<String, Any?>
        // serviceEnabled defaults to true, so a profile without the flag is active. smsCooldown
        // accepts any Number, which is truncated by toInt and then raised to at least 30: 10
        // becomes 30, 45.7 becomes 45, and a missing value becomes 30.
        return Profile(
            id = map["id"] as? String ?: "",
            name = map["name"] as? String ?: "",
            phoneNumber = map["phoneNumber"] as? String ?: "",
            icon = map["icon"] as? String ?: "📱",
            defaultMessage = map["defaultMessage"] as? String ?: "",
            serviceEnabled = map["serviceEnabled"] as? Boolean ?: true,
            serviceToggleLocked = map["serviceToggleLocked"] as? Boolean ?: false,
            blockLandline = map["blockLandline"] as? Boolean ?: false,
            temporaryDisable = TemporaryDisable(
                enabled = tempDisableMap?.get("enabled") as? Boolean ?: false,
                until = tempDisableMap?.get("until") as? String
            ),
            oneTimeEvents = (map["oneTimeEvents"] as? List<*>)
                ?.mapNotNull { it as? Map<String, Any?> }
                ?.map { parseOneTimeEvent(it) }
                ?: emptyList(),
            recurringEvents = (map["recurringEvents"] as? List<*>)
                ?.mapNotNull { it as? Map<String, Any?> }
                ?.map { parseRecurringEvent(it) }
                ?: emptyList(),
            smsCooldown = (map["smsCooldown"] as? Number)?.toInt()?.coerceAtLeast(30) ?: 30
        )
    }

    /**
     * A missing list gives no slots. A slot that lacks start or end gets "00:00" or "23:59" for
     * it, which covers the whole day.
     */
    private fun parseTimeSlots(m: Map<String, Any?>): List<TimeSlot> =
        (m["timeSlots"] as? List<*>)
            ?.mapNotNull { it as? Map<*, *> }
            ?.map {
                TimeSlot(
                    start = it["start"] as? String ?: "00:00",
                    end = it["end"] as? String ?: "23:59"
                )
            } ?: emptyList()

    private fun parseOneTimeEvent(m: Map<String, Any?>): OneTimeEvent {
        val id = m["id"] as? String ?: ""
        val name = m["name"] as? String ?: ""
        val message = m["message"] as? String ?: ""
        // Priority is read only when it is a Long. An Int or Double falls back to 0, for example
        // 5L gives 5 but 5 as an Int gives 0, unlike smsCooldown.
        val priority = (m["priority"] as? Long)?.toInt() ?: 0
        // Prefers "dateFrom", then the key "date", then an empty string.
        val dateFrom = m["dateFrom"] as? String ?: m["date"] as? String ?: ""
        // dateTo stays null when absent, whereas the other strings default to an empty string.
        val dateTo = m["dateTo"] as? String
        val startTime = m["startTime"] as? String ?: "00:00"
        val endTime = m["endTime"] as? String ?: "23:59"
        val timeSlots = parseTimeSlots(m)
        // The arguments are positional, so their order must match the OneTimeEvent constructor.
        return OneTimeEvent(id, name, message, priority, dateFrom, dateTo, startTime, endTime, timeSlots)
    }

    private fun parseRecurringEvent(m: Map<String, Any?>): RecurringEvent {
        val id = m["id"] as? String ?: ""
        val name = m["name"] as? String ?: ""
        val message = m["message"] as? String ?: ""
        val priority = (m["priority"] as? Long)?.toInt() ?: 0
        // Only String entries are kept, and other types are silently dropped; exceptions below is
        // filtered the same way.
        val days = (m["days"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        val startTime = m["startTime"] as? String ?: "00:00"
        val endTime = m["endTime"] as? String ?: "23:59"
        val timeSlots = parseTimeSlots(m)
        // Absent validity bounds become an empty string, not null.
        val validFrom = m["validFrom"] as? String ?: ""
        val validUntil = m["validUntil"] as? String ?: ""
        val exceptions = (m["exceptions"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        return RecurringEvent(
            id, name, message, priority, days,
            startTime, endTime, timeSlots, validFrom, validUntil, exceptions
        )
    }
}
