/*
 * Loads the saved profile, then on the UI thread either caches it, shows it and starts the SMS
 * service, or clears the saved ids and starts pairing again.
 */
package com.melvenia.reply

import android.content.SharedPreferences

suspend fun startFlow(
    savedOwnerId: String,
    savedProfileId: String,
    activity: MainActivity,
    prefs: SharedPreferences
) {
    val profile = FirebaseHelper.loadProfile(savedOwnerId, savedProfileId)
    activity.runOnUiThread {
        if (profile != null) {
            SettingsCache.updateProfile(
                savedOwnerId,
                savedProfileId,
                profile
            )
            activity.showMainScreen(profile)
            activity.startSmsService()
        } else {
            // Both ids are removed together, so no half-saved pairing remains.
            prefs.edit()
                .remove("ownerId")
                .remove("profileId")
                .apply()
            activity.discoverAndPairProfile()
        }
    }
}
