/*
 * Saves the given profile under the cached owner id, doing nothing when no owner id is cached.
 */
package com.melvenia.reply

suspend fun cancelTempDisableSave(updated: Profile) {
    val ownerId = SettingsCache.ownerId ?: return
    FirebaseHelper.saveProfile(ownerId, updated)
}
