// Stand-in for Cloud Firestore (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.firestore

interface ListenerRegistration {
    /** Stops the listener; snapshots already posted but not yet delivered are dropped. */
    fun remove()
}
