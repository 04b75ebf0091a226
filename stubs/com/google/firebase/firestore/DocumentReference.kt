// Stand-in for Cloud Firestore (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, checkPath("$path/$collectionPath", document = false))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.snapshot(path))

    /** Overwrites the whole document; keys are plain field names. */
    fun set(data: Map<String, Any?>): Task<Void> {
        val normalized = normalizeMap(data, Timestamp.now())
        firestore.write(path) { normalized }
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    /**
     * Sets the given fields and keeps the others; keys are dotted field paths. Fails with
     * [FirebaseFirestoreException] when the document does not exist.
     */
    fun update(data: Map<String, Any?>): Task<Void> {
        val now = Timestamp.now()
        val updates = data.map { (field, value) ->
            val names = field.split('.')
            require(names.none { it.isEmpty() }) { "Invalid field path: '$field'" }
            names to normalize(value, now)
        }
        val written = firestore.write(path) { old ->
            old?.let { updates.fold(it) { doc, (names, value) -> withField(doc, names, value) } }
        }
        return if (written) Tasks.forResult(null) else Tasks.forException(
            FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
        )
    }

    /** Calls [listener] on the main thread with the current snapshot, then after every write to this document. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen(path, listener)
}
