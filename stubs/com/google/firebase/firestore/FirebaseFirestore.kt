// Stand-in for Cloud Firestore (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.security.SecureRandom
import java.util.Date
import java.util.TreeMap

/** One process-wide in-memory database; documents are keyed by their full path. */
class FirebaseFirestore private constructor() {

    /** Only stored: the in-memory database has no persistence to configure. */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    private val lock = Any()
    private val documents = TreeMap<String, Map<String, Any?>>()
    private val listeners = HashMap<String, MutableList<Registration>>()

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, checkPath(collectionPath, document = false))

    /**
     * Runs [updateFunction] and commits its writes under the database lock, so no other write lands
     * between its reads and its writes. A failed write fails the task.
     */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> = try {
        Tasks.forResult(synchronized(lock) {
            val transaction = Transaction()
            updateFunction.apply(transaction).also { transaction.writes.firstNotNullOfOrNull { it() }?.let { e -> throw e } }
        })
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** A snapshot of the document at [path], taken now. */
    internal fun snapshot(path: String): DocumentSnapshot =
        synchronized(lock) { DocumentSnapshot(DocumentReference(this, path), documents[path]) }

    /** Snapshots of the documents directly inside [collectionPath], ordered by id. */
    internal fun snapshots(collectionPath: String): List<DocumentSnapshot> = synchronized(lock) {
        documents.filterKeys { it.substringBeforeLast('/') == collectionPath }
            .map { (path, data) -> DocumentSnapshot(DocumentReference(this, path), data) }
    }

    /**
     * Replaces the document at [path] with [change] applied to its current data (null when missing),
     * then notifies its listeners. Returns false, writing nothing, when [change] returns null.
     */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Boolean =
        synchronized(lock) {
            val data = change(documents[path]) ?: return false
            documents[path] = data
            listeners[path]?.toList()?.forEach { deliver(it, DocumentSnapshot(DocumentReference(this, path), data)) }
            true
        }

    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val registration = Registration(listener)
        synchronized(lock) {
            listeners.getOrPut(path) { mutableListOf() } += registration
            deliver(registration, DocumentSnapshot(DocumentReference(this, path), documents[path]))
        }
        return object : ListenerRegistration {
            override fun remove() {
                registration.active = false
                synchronized(lock) { listeners[path]?.remove(registration) }
            }
        }
    }

    /** Posts to the main thread; called under [lock], so snapshots arrive in write order. */
    private fun deliver(registration: Registration, snapshot: DocumentSnapshot) {
        Handler(Looper.getMainLooper()).post { if (registration.active) registration.listener.onEvent(snapshot, null) }
    }

    private class Registration(val listener: EventListener<DocumentSnapshot>) {
        @Volatile var active = true
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

private val random = SecureRandom()
private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

/** A random 20-character document id, like the ones Firestore generates. */
internal fun autoId(): String = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })

/** Trims slashes and checks that [path] names a document (even number of segments) or a collection (odd). */
internal fun checkPath(path: String, document: Boolean): String {
    val segments = path.trim('/').split('/')
    require(segments.none { it.isEmpty() }) { "Invalid path: '$path'" }
    require((segments.size % 2 == 0) == document) {
        "Invalid ${if (document) "document" else "collection"} path: '$path' has ${segments.size} segments"
    }
    return segments.joinToString("/")
}

/**
 * Converts a value to be stored: Int/Short/Byte become Long, Float becomes Double, Date becomes
 * Timestamp, FieldValue.serverTimestamp() becomes [now]; maps and lists are copied recursively.
 */
internal fun normalize(value: Any?, now: Timestamp, inArray: Boolean = false): Any? = when (value) {
    null, is String, is Boolean, is Long, is Double, is Timestamp -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is FieldValue -> {
        require(!inArray) { "FieldValue.serverTimestamp() is not supported inside arrays" }
        now
    }
    is Map<*, *> -> normalizeMap(value, now)
    is List<*> -> value.map { normalize(it, now, inArray = true) }
    is Array<*> -> value.map { normalize(it, now, inArray = true) }
    else -> throw IllegalArgumentException("Unsupported type: ${value.javaClass.name}")
}

internal fun normalizeMap(map: Map<*, *>, now: Timestamp): Map<String, Any?> =
    map.entries.associate { (key, value) ->
        require(key is String) { "Map keys must be Strings, got $key" }
        key to normalize(value, now)
    }

/** A copy of a stored value that callers may change freely. */
internal fun copyOf(value: Any?): Any? = when (value) {
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { (key, v) -> key as String to copyOf(v) }
    is List<*> -> value.mapTo(ArrayList()) { copyOf(it) }
    else -> value
}

/** The value at a dotted field path such as "security.pinResetRequestedAt", or null. */
internal fun fieldAt(data: Map<String, Any?>?, field: String): Any? =
    field.split('.').fold(data as Any?) { node, name -> (node as? Map<*, *>)?.get(name) }

/** A copy of [data] with the value at the dotted field path [field] set, creating nested maps as needed. */
internal fun withField(data: Map<String, Any?>, field: List<String>, value: Any?): Map<String, Any?> {
    val name = field.first()
    val result = LinkedHashMap(data)
    result[name] = if (field.size == 1) value else {
        @Suppress("UNCHECKED_CAST")
        withField(data[name] as? Map<String, Any?> ?: emptyMap(), field.drop(1), value)
    }
    return result
}
