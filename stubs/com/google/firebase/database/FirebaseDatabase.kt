// Stand-in for the Firebase Realtime Database (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.database

import java.util.TreeMap

/**
 * One in-memory JSON tree per database url. Inner nodes are maps that are never changed once stored
 * (writes copy the maps along the written path), so snapshots can share them.
 */
class FirebaseDatabase private constructor() {

    private val lock = Any()
    private var root: Any? = null

    /** [path] like "presence/uid/pid"; leading, trailing and repeated slashes are ignored. */
    fun getReference(path: String): DatabaseReference = DatabaseReference(this, segmentsOf(path))

    internal fun read(path: List<String>): Any? = synchronized(lock) { childAt(root, path) }

    /** Writes every (path, normalized value) pair in one step; a null value deletes that node. */
    internal fun write(writes: List<Pair<List<String>, Any?>>) {
        synchronized(lock) { writes.forEach { (path, value) -> root = put(root, path, value) } }
    }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val children = TreeMap<String, Any?>()
        (node as? Map<*, *>)?.forEach { (key, child) -> children[key as String] = child }
        val name = path.first()
        val child = put(children[name], path.drop(1), value)
        if (child == null) children.remove(name) else children[name] = child
        return children.ifEmpty { null }
    }

    companion object {
        private val instances = HashMap<String, FirebaseDatabase>()

        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase =
            synchronized(instances) { instances.getOrPut(url.trimEnd('/')) { FirebaseDatabase() } }
    }
}

internal fun segmentsOf(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

internal fun childAt(node: Any?, path: List<String>): Any? =
    path.fold(node) { current, name -> (current as? Map<*, *>)?.get(name) }

/**
 * Converts a written value to a stored node: Int/Short/Byte become Long, Float becomes Double,
 * [ServerValue.TIMESTAMP] becomes [now], lists become maps keyed "0", "1", ..., and empty maps
 * (and null children) disappear.
 */
internal fun normalize(value: Any?, now: Long): Any? = when (value) {
    null, is String, is Boolean, is Long, is Double -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    ServerValue.TIMESTAMP -> now
    is Map<*, *> -> {
        val children = TreeMap<String, Any?>()
        value.forEach { (key, child) ->
            require(key is String) { "Map keys must be Strings, got $key" }
            normalize(child, now)?.let { children[key] = it }
        }
        children.ifEmpty { null }
    }
    is List<*> -> normalize(value.withIndex().associate { (index, child) -> index.toString() to child }, now)
    else -> throw IllegalArgumentException("Unsupported type: ${value.javaClass.name}")
}
