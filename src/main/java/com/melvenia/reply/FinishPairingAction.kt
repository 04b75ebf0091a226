/*
 * Passes the profile, owner id and subordinate flag straight on to the activity's finishPairing.
 */
package com.melvenia.reply

fun finishPairingAction(
    activity: MainActivity,
    profile: Profile,
    ownerId: String,
    subordinate: Boolean
) {
    activity.finishPairing(profile, ownerId, subordinate)
}
