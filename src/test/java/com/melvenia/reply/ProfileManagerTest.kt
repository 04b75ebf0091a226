/*
 * Tests how ProfileManager picks the reply text: a one-time event beats a weekly event, which
 * beats the default; among weekly events the lowest priority number wins; time slots and ranges,
 * including ones across midnight, are honoured; date ranges and the {konec} placeholder are filled
 * in; and landline numbers are recognized. Weekly events always fall on today's English weekday
 * name, and their times are built relative to now, so the expectations hold whatever the time of
 * the run.
 */
package com.melvenia.reply

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProfileManagerTest {

    private val now = Calendar.getInstance()
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    /**
     * The lowercase English weekday name, the form weekly() puts into days.
     */
    private val todayName = SimpleDateFormat("EEEE", Locale.ENGLISH).format(Date()).lowercase()

    /** HH:mm posunuté o [minutes] od teď (modulo den). */
    private fun at(minutes: Int): String {
        // Minutes since midnight, shifted and wrapped into 0–1439. Kotlin's % keeps the sign,
        // hence the extra +1440. At 00:10 with −60: (10−60) % 1440 = −50, then (−50+1440) % 1440 =
        // 1390, giving "23:10". At 23:30 with +60: 1470 % 1440 = 30, giving "00:30".
        val m = ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes) % 1440 + 1440) % 1440
        return "%02d:%02d".format(m / 60, m % 60)
    }

    /**
     * Name and message are the same text. By default the event covers the whole of today,
     * 00:00–23:59.
     */
    private fun weekly(message: String, priority: Int = 0, start: String = "00:00", end: String = "23:59",
                       slots: List<TimeSlot> = emptyList()) =
        RecurringEvent(name = message, message = message, priority = priority, days = listOf(todayName),
            startTime = start, endTime = end, timeSlots = slots)

    @Test fun oneTimeBeatsWeeklyBeatsDefault() {
        val base = Profile(defaultMessage = "Výchozí")
        assertEquals("Výchozí", ProfileManager.findMessage(base))
        val withWeekly = base.copy(recurringEvents = listOf(weekly("Týdenní")))
        assertEquals("Týdenní", ProfileManager.findMessage(withWeekly))
        val withOneTime = withWeekly.copy(oneTimeEvents = listOf(OneTimeEvent(name = "Akce", message = "Jednorázová", dateFrom = today)))
        assertEquals("Jednorázová", ProfileManager.findMessage(withOneTime))
        // The active template is labelled with a calendar emoji and the event name.
        assertEquals("📅 Akce" to "Jednorázová", ProfileManager.findActiveTemplate(withOneTime))
    }

    /**
     * The priority-0 events are ruled out, one for an empty message and one for another weekday,
     * so priority 1 must beat priority 2.
     */
    @Test fun lowestPriorityWinsAndEmptyOrOtherDayEventsAreSkipped() {
        val otherDay = if (todayName == "monday") "tuesday" else "monday"
        val profile = Profile(defaultMessage = "Výchozí", recurringEvents = listOf(
            weekly("Druhá", priority = 2),
            weekly("", priority = 0),
            weekly("Jiný den", priority = 0).copy(days = listOf(otherDay)),
            weekly("První", priority = 1)
        ))
        assertEquals("První", ProfileManager.findMessage(profile))
    }

    @Test fun timeSlotsAndRangesOverMidnight() {
        fun msg(vararg events: RecurringEvent) = ProfileManager.findMessage(Profile(defaultMessage = "Mimo", recurringEvents = events.toList()))
        // Rozsah končící dřív, než začíná, přechází přes půlnoc: zahrnuje teď (od -60 do -120 min)
        assertEquals("Přes půlnoc", msg(weekly("Přes půlnoc", start = at(-60), end = at(-120))))
        // A range starting an hour from now does not cover now, so the default applies.
        assertEquals("Mimo", msg(weekly("Později", start = at(60), end = at(120))))
        // Sloty mají přednost před vlastním rozsahem události
        assertEquals("Slot", msg(weekly("Slot", start = at(60), end = at(120), slots = listOf(TimeSlot(at(120), at(180)), TimeSlot(at(-5), at(5))))))
        // A slot outside now overrides the event's whole-day range, so the default wins.
        assertEquals("Mimo", msg(weekly("Slot mimo", slots = listOf(TimeSlot(at(60), at(120))))))
    }

    @Test fun oneTimeEventDateRangeAndEndDatePlaceholder() {
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        val dateTo = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(tomorrow.time)
        // The placeholder is expected to become tomorrow's date in Czech day-month-year form,
        // without leading zeros.
        val expected = SimpleDateFormat("d. M. yyyy", Locale("cs")).format(tomorrow.time)
        val vacation = OneTimeEvent(message = "Dovolená do {konec}", dateFrom = "2000-01-01", dateTo = dateTo)
        assertEquals("Dovolená do $expected", ProfileManager.findMessage(Profile(oneTimeEvents = listOf(vacation))))
        // A range that ended long ago no longer applies.
        val past = vacation.copy(dateTo = "2000-01-02")
        assertEquals("Výchozí", ProfileManager.findMessage(Profile(defaultMessage = "Výchozí", oneTimeEvents = listOf(past))))
    }

    @Test fun landlineRule() {
        // Expected: a 212 number with an international prefix (+420 or 00421) is a landline, a 777
        // mobile number is not, and a number without a country prefix is not either.
        assertTrue(ProfileManager.isLandline("+420 212 345 678"))
        assertTrue(ProfileManager.isLandline("00421 212 345 678"))
        assertFalse(ProfileManager.isLandline("+420 777 123 456"))
        assertFalse(ProfileManager.isLandline("212345678"))
    }
}
