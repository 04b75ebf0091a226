package com.melvenia.reply

/**
 * Týdenní událost (dny v týdnu anglicky malými písmeny, např. "monday").
 * Every field has a default, so it can be built without arguments.
 */
data class RecurringEvent(
    val id: String = "",
    val name: String = "",
    val message: String = "",
    val priority: Int = 0,
    val days: List<String> = emptyList(),
    val startTime: String = "00:00",
    val endTime: String = "23:59",
    val timeSlots: List<TimeSlot> = emptyList(),
    val validFrom: String = "",
    val validUntil: String = "",
    val exceptions: List<String> = emptyList()
)
