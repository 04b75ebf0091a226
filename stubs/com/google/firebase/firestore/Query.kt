// Stand-in for Cloud Firestore (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

/** The documents of one collection, optionally filtered; results are ordered by document id. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(DocumentSnapshot) -> Boolean> = emptyList(),
) {

    /** Keeps documents whose array [field] (a dotted path) contains [value]. */
    fun whereArrayContains(field: String, value: Any): Query {
        val wanted = normalize(value, Timestamp.now())
        val filter = { doc: DocumentSnapshot -> (doc.get(field) as? List<*>)?.any { sameValue(it, wanted) } == true }
        return Query(firestore, collectionPath, filters + filter)
    }

    fun get(): Task<QuerySnapshot> =
        Tasks.forResult(QuerySnapshot(firestore.snapshots(collectionPath).filter { doc -> filters.all { it(doc) } }))

    /** Numbers compare by value, as in Firestore (1L matches 1.0). */
    private fun sameValue(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b
}
