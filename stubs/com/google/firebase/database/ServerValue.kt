// Stand-in for the Firebase Realtime Database (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.database

class ServerValue private constructor() {

    companion object {
        /** Replaced by System.currentTimeMillis() when written. */
        @JvmField
        val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
    }
}
