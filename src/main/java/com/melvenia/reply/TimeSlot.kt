package com.melvenia.reply

/**
 * Časové okno události ve formátu HH:mm; konec dřívější než začátek přechází přes půlnoc.
 */
data class TimeSlot(
    val start: String = "00:00",
    val end: String = "23:59"
)
