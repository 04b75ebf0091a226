package com.melvenia.reply

import android.content.SharedPreferences

suspend fun selectPhoneNumber(
    ownerId: String,
    isSubordinate: Boolean,
    prefs: SharedPreferences,
    activity: MainActivity
) {
    val allProfiles = FirebaseHelper.loadAllProfiles(ownerId)
    val subordinateProfileIds = if (isSubordinate) {
        // Only a subordinate device narrows to its stored profile id; when none is stored, null is
        // passed.
        prefs.getString("profileId", null)?.let { listOf(it) }
    } else {
        null
    }
    val filtered = ProfileManager.filterProfiles(allProfiles, subordinateProfileIds)
    // Fall back to every profile when the filter leaves nothing to show,
    // except on a subordinate device, which only sees its own profiles
    val displayProfiles = if (filtered.isEmpty() && !isSubordinate) allProfiles else filtered

    activity.runOnUiThread {
        // The stored profile id is removed only here, after being read above for the filter.
        prefs.edit().remove("profileId").apply()
        activity.showPairingScreen(
            displayProfiles,
            ownerId,
            isSubordinate
        )
    }
}
