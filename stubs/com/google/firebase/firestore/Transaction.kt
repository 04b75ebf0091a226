// Stand-in for Cloud Firestore (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.firestore

/** Reads now and keeps its writes until [FirebaseFirestore.runTransaction] commits them together. */
class Transaction internal constructor() {

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    internal val writes = mutableListOf<() -> Exception?>()

    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.get().result

    fun update(documentRef: DocumentReference, field: String, value: Any?): Transaction {
        writes += { documentRef.update(field, value).exception }
        return this
    }
}
