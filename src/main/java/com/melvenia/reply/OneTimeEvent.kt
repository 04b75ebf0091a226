/*
 * Holds one event's details; every field has a default, and the times default to spanning the
 * whole day.
 */
package com.melvenia.reply

data class OneTimeEvent(
    val id: String = "",
    val name: String = "",
    val message: String = "",
    val priority: Int = 0,
    val dateFrom: String = "",
    val dateTo: String? = null,
    val startTime: String = "00:00",
    val endTime: String = "23:59",
    val timeSlots: List<TimeSlot> = emptyList()
)
