// Stand-in for Cloud Firestore (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {

    val isEmpty: Boolean get() = documents.isEmpty()
}
