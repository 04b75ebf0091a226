// Stand-in for Cloud Firestore (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/** The data of one document at one moment; field lookups accept dotted paths. */
class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?,
) {

    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any?>? get() = copyOf(fields) as Map<String, Any?>?

    fun exists(): Boolean = fields != null

    fun get(field: String): Any? = copyOf(fieldAt(fields, field))

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getTimestamp(field: String): Timestamp? = typed(field)

    private inline fun <reified T> typed(field: String): T? {
        val value = fieldAt(fields, field) ?: return null
        return value as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}
