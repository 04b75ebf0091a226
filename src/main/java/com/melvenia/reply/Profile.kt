/*
 * Immutable profile record whose defaults allow building it with no arguments, starting with the
 * service enabled, no events, and a cooldown of 30.
 */
package com.melvenia.reply

data class Profile(
    val id: String = "",
    val name: String = "",
    val phoneNumber: String = "",
    val icon: String = "📱",
    val defaultMessage: String = "",
    val serviceEnabled: Boolean = true,
    val serviceToggleLocked: Boolean = false,
    val blockLandline: Boolean = false,
    val temporaryDisable: TemporaryDisable = TemporaryDisable(),
    val oneTimeEvents: List<OneTimeEvent> = emptyList(),
    val recurringEvents: List<RecurringEvent> = emptyList(),
    val smsCooldown: Int = 30
)
