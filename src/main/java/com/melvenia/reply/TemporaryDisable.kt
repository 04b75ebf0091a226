/*
 * Data holder for a temporary-disable flag and an optional until string.
 */
package com.melvenia.reply

data class TemporaryDisable(
    val enabled: Boolean = false,
    val until: String? = null
)
