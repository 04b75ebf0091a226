// Stand-in for Cloud Firestore (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.firestore

/** A sentinel replaced by the write time when a document is written. */
class FieldValue private constructor() {

    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}
