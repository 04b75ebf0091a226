/*
 * Picks an automatic reply text for a profile and matches profiles to the device's own SIM
 * numbers. SIM numbers come from the active subscriptions, or from the line-one number if those
 * give none. Matching compares normalized numbers by suffix, so the same number written in
 * different formats still matches. Reply selection checks one-time events first, then weekly
 * recurring events, then the profile's default message. Each event's time window is checked
 * against one shared Calendar snapshot taken at the start of the call. The object holds no state
 * between calls.
 */
package com.melvenia.reply

import android.content.Context
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object ProfileManager {

    private const val TAG = "ProfileManager"

    // ── SIM čísla ───────────────────────────────────────────────────────────

    fun getAllSimPhoneNumbers(context: Context): List<String> {
        // Any exception, such as a missing phone-state permission, is logged and ends the search,
        // so the method returns only the numbers collected before the failure, possibly none.
        val numbers = mutableListOf<String>()
        try {
            val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
            val subs = sm?.activeSubscriptionInfoList
            subs?.forEach { sub ->
                val n = sub.number
                if (!n.isNullOrBlank() && n != "0000000000") numbers.add(n)
            }
            // The line-one number is read only when no subscription gave a usable number; numbers
            // blank or equal to the ten-zero literal are skipped in both places.
            if (numbers.isEmpty()) {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                @Suppress("DEPRECATION")
                val n = tm.line1Number
                if (!n.isNullOrBlank() && n != "0000000000") numbers.add(n)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Nelze načíst čísla ze SIM: ${e.message}")
        }
        Log.d(TAG, "Nalezená čísla SIM: $numbers")
        return numbers
    }

    fun getSimPhoneNumber(context: Context): String? =
        getAllSimPhoneNumbers(context).firstOrNull()

    /**
     * SIM numbers are tried in subscription order, so the first SIM with any matching profile
     * decides the result even if a later SIM also matches.
     */
    fun findProfileBySimCards(profiles: List<Profile>, context: Context): Profile? {
        val simNumbers = getAllSimPhoneNumbers(context)
        if (simNumbers.isEmpty()) return null
        for (simNum in simNumbers) {
            val p = findProfileByPhoneNumber(profiles, simNum)
            if (p != null) return p
        }
        return null
    }

    // ── Normalizace telefonních čísel ───────────────────────────────────────

    /** Odstraní mezery, + pomlčky, závorky, tečky a vedoucí nuly */
    fun cleanPhoneNumber(number: String): String =
        number.replace(Regex("[\\s\\-\\(\\)\\.+]"), "").trimStart('0')

    /**
     * Porovná dvě telefonní čísla s ohledem na odlišné formáty
     * (shoda nebo jedno číslo končí druhým po normalizaci).
     */
    fun phoneNumbersMatch(a: String, b: String): Boolean {
        if (a.isBlank() || b.isBlank()) return false
        val ca = normalizeNumber(a)
        val cb = normalizeNumber(b)
        return ca == cb || ca.endsWith(cb) || cb.endsWith(ca)
    }

    /**
     * The steps must run in this order: "00420601123456" drops "00" to give "420601123456", which
     * is 12 characters long and so loses "420" to give "601123456". A 9-character number that
     * starts with 420 keeps those digits.
     */
    private fun normalizeNumber(number: String): String {
        // Odstraň mezery, pomlčky, závorky
        var n = number.replace(Regex("[\\s\\-\\(\\)\\.]"), "")
        // Odstraň vedoucí +
        if (n.startsWith("+")) n = n.substring(1)
        // Odstraň vedoucí 00 (mezinárodní prefix)
        if (n.startsWith("00")) n = n.substring(2)
        // Odstraň kód země 420 (CZ)
        if (n.startsWith("420") && n.length > 9) n = n.substring(3)
        return n
    }

    fun findProfileByPhoneNumber(profiles: List<Profile>, simNumber: String): Profile? {
        val result = profiles.firstOrNull { p ->
            p.phoneNumber.isNotBlank() && phoneNumbersMatch(p.phoneNumber, simNumber)
        }
        if (result != null) Log.d(TAG, "Nalezen profil pro $simNumber: ${result.name}")
        else Log.d(TAG, "Žádný profil nenalezen pro $simNumber")
        return result
    }

    fun filterProfiles(profiles: List<Profile>, allowedIds: List<String>?): List<Profile> {
        // A null or empty allow-list means no filtering. Ids that match no profile are ignored.
        if (allowedIds.isNullOrEmpty()) return profiles
        return profiles.filter { it.id in allowedIds }
    }

    /** Profil má vlastní data (číslo, události nebo upravenou výchozí zprávu) */
    fun hasRealData(profile: Profile): Boolean {
        // A default message counts as custom data only when it differs from the app's built-in
        // default text.
        return profile.phoneNumber.isNotBlank() ||
            profile.oneTimeEvents.isNotEmpty() ||
            profile.recurringEvents.isNotEmpty() ||
            (profile.defaultMessage.isNotBlank() &&
                profile.defaultMessage != "Momentálně nemohu přijmout hovor. Ozvu se brzy.")
    }

    // ── Výpočet odpovědi ─────────────────────────────────────────────────────

    fun findMessage(profile: Profile): String {
        val now = Date()
        val calendar = Calendar.getInstance()
        calendar.time = now

        // 1. Jednorázové — jen aktivní dny s nastavenou zprávou
        val oneTime = profile.oneTimeEvents
            .sortedBy { it.priority }
            .firstOrNull { isOneTimeEventActive(it, now, calendar) }
        if (oneTime != null) {
            Log.d(TAG, "Použita jednorázová událost: ${oneTime.name}")
            // Only one-time messages have {konec} replaced, using the last day of the event, or
            // its first day when no end is set.
            return resolveEndDate(oneTime.message, oneTime.dateTo ?: oneTime.dateFrom)
        }

        // 2. Týdenní rozvrh
        val weekly = profile.recurringEvents
            .sortedBy { it.priority }
            .firstOrNull { isRecurringEventActive(it, calendar) }
        if (weekly != null) {
            Log.d(TAG, "Použita opakovaná událost: ${weekly.name}")
            return weekly.message
        }

        // 3. Výchozí
        Log.d(TAG, "Použita výchozí zpráva")
        return profile.defaultMessage
    }

    /** Nahradí {konec} konkrétním datem v českém formátu */
    private fun resolveEndDate(message: String, endDateStr: String): String {
        if (!message.contains("{konec}")) return message
        return try {
            val inFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val date = inFormat.parse(endDateStr) ?: return message
            val outFormat = SimpleDateFormat("d. M. yyyy", Locale("cs"))
            message.replace("{konec}", outFormat.format(date))
        } catch (e: Exception) { message }
    }

    private fun isOneTimeEventActive(event: OneTimeEvent, now: Date, calendar: Calendar): Boolean {
        if (event.message.isBlank()) return false
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val todayStr = dateFormat.format(now)
        val from = event.dateFrom
        val to = event.dateTo ?: event.dateFrom
        // Plain string comparison works only because both sides are zero-padded yyyy-MM-dd. Both
        // bounds are inclusive.
        if (todayStr < from || todayStr > to) return false
        return isTimeInAnySlot(calendar, event.timeSlots, event.startTime, event.endTime)
    }

    private fun isRecurringEventActive(event: RecurringEvent, calendar: Calendar): Boolean {
        // Prázdná zpráva → přeskoč
        if (event.message.isBlank()) return false
        // Days are compared as lowercase English names, so event.days must store them in that
        // exact form.
        val currentDay = when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY    -> "monday"
            Calendar.TUESDAY   -> "tuesday"
            Calendar.WEDNESDAY -> "wednesday"
            Calendar.THURSDAY  -> "thursday"
            Calendar.FRIDAY    -> "friday"
            Calendar.SATURDAY  -> "saturday"
            Calendar.SUNDAY    -> "sunday"
            else -> return false
        }
        if (currentDay !in event.days) return false
        return isTimeInAnySlot(calendar, event.timeSlots, event.startTime, event.endTime)
    }

    private fun isTimeInAnySlot(
        calendar: Calendar,
        slots: List<TimeSlot>,
        fallbackStart: String,
        fallbackEnd: String
    ): Boolean {
        // Explicit slots replace the event's own start and end. If any one slot matches, the event
        // is active.
        if (slots.isEmpty()) {
            // Žádné sloty = použij výchozí časový rozsah události
            return isTimeInRange(calendar, fallbackStart, fallbackEnd)
        }
        return slots.any { isTimeInRange(calendar, it.start, it.end) }
    }

    /**
     * Uses minute resolution with both ends inclusive, so equal start and end match only that one
     * minute.
     */
    private fun isTimeInRange(calendar: Calendar, startTime: String, endTime: String): Boolean {
        val nowMinutes  = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        val startMinutes = parseTimeToMinutes(startTime)
        val endMinutes   = parseTimeToMinutes(endTime)
        return if (endMinutes >= startMinutes) {
            nowMinutes in startMinutes..endMinutes
        } else {
            // přes půlnoc (napr. 22:00 → 06:00)
            nowMinutes >= startMinutes || nowMinutes <= endMinutes
        }
    }

    /**
     * "8:30" gives 510. A string without a colon, or with a part that is not a number, counts that
     * part as 0. Parts after the second are ignored, and there is no range check.
     */
    private fun parseTimeToMinutes(time: String): Int {
        val parts = time.split(":")
        if (parts.size < 2) return 0
        val hours = parts[0].toIntOrNull() ?: 0
        val mins  = parts[1].toIntOrNull() ?: 0
        return hours * 60 + mins
    }

    /**
     * Uses the same selection order as findMessage and must be kept in step with it. It returns a
     * display label with the event's name, plus the raw message with {konec} left unresolved.
     */
    fun findActiveTemplate(profile: Profile): Pair<String, String> {
        val now = Date()
        val calendar = Calendar.getInstance()
        calendar.time = now

        val oneTime = profile.oneTimeEvents
            .sortedBy { it.priority }
            .firstOrNull { isOneTimeEventActive(it, now, calendar) }
        if (oneTime != null) return Pair("📅 ${oneTime.name}", oneTime.message)

        val weekly = profile.recurringEvents
            .sortedBy { it.priority }
            .firstOrNull { isRecurringEventActive(it, calendar) }
        if (weekly != null) return Pair("🔁 ${weekly.name}", weekly.message)

        return Pair("💬 Výchozí zpráva", profile.defaultMessage)
    }

    // ── Detekce pevné linky ──────────────────────────────────────────────────

    /**
     * Vrátí true pokud číslo je pevná linka (ne mobil).
     * Číslo začínající +420 / 00420 / 420 (nebo +421 / 00421 / 421) + 9 číslic:
     *   pevná = první číslice za předvolbou je 2, 3, 4 nebo 5
     * Čísla bez předvolby vrací false.
     */
    fun isLandline(phoneNumber: String): Boolean {
        val n = phoneNumber.replace(Regex("[\\s\\-\\(\\)\\.]"), "")

        // ČR: +420xxxxxxxxx nebo 00420xxxxxxxxx nebo 420xxxxxxxxx
        // ČR číslo má VŽDY 9 číslic za předvolbou:
        //   mobil: 6xx / 7xx xxx xxx  → první číslice 6 nebo 7
        //   pevná:  2–5xx xxx xxx     → první číslice 2, 3, 4 nebo 5
        val czNum = stripPrefix(n, "+420", "420", "00420")
        // "+420 234 567 890" reduces to "234567890", which has 9 digits and starts with '2', so
        // the number is a landline. A Czech prefix with a different length falls through to the
        // Slovak check, which cannot match that prefix, so the result is false.
        if (czNum != null && czNum.length == 9) {
            return czNum[0] in listOf('2', '3', '4', '5')
        }

        // SK: +421 / 00421 — podobná logika
        val skNum = stripPrefix(n, "+421", "421", "00421")
        if (skNum != null && skNum.length == 9) {
            return skNum[0] in listOf('2', '3', '4', '5')
        }

        return false
    }

    /** Odstraní první odpovídající předvolbu, jinak null */
    private fun stripPrefix(number: String, vararg prefixes: String): String? {
        // Returns the rest of the number after the first prefix, in argument order, that matches.
        // A number starting "00420" is never caught by the shorter "420" prefix because it starts
        // with "00".
        for (p in prefixes) {
            if (number.startsWith(p)) return number.substring(p.length)
        }
        return null
    }
}
