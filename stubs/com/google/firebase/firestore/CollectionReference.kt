// Stand-in for Cloud Firestore (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {

    /** [documentPath] is relative to this collection and may go deeper, e.g. "doc/sub/doc2". */
    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, checkPath("$collectionPath/$documentPath", document = true))

    /** Writes [data] to a new document with a generated 20-character id. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val document = document(autoId())
        val normalized = normalizeMap(data, Timestamp.now())
        firestore.write(document.path) { normalized }
        return Tasks.forResult(document)
    }
}
