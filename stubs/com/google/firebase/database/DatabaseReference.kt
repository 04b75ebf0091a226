// Stand-in for the Firebase Realtime Database (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>,
) {

    /** Each key is a child path (may contain '/'); a null value deletes that child, other children are kept. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        val now = System.currentTimeMillis()
        database.write(update.map { (child, value) -> path + segmentsOf(child) to normalize(value, now) })
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> {
        database.write(listOf(path to null))
        return Tasks.forResult(null)
    }

    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(database.read(path)))
}
