// Stand-in for the Firebase Realtime Database (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.database

/** The value of one node at one moment. */
class DataSnapshot internal constructor(private val node: Any?) {

    /**
     * A fresh copy of the node: Long, Double, Boolean or String for a leaf, a Map for an inner node
     * (a List when its keys are array indices, as the real SDK does), null when absent.
     */
    val value: Any? get() = export(node)

    fun exists(): Boolean = node != null

    private fun export(node: Any?): Any? {
        if (node !is Map<*, *>) return node
        val indices = node.keys.map { key -> (key as String).toIntOrNull()?.takeIf { it >= 0 && it.toString() == key } }
        if (indices.all { it != null } && indices.maxOf { it!! } < 2 * node.size) {
            val list = MutableList<Any?>(indices.maxOf { it!! } + 1) { null }
            node.forEach { (key, child) -> list[(key as String).toInt()] = export(child) }
            return list
        }
        return node.entries.associateTo(LinkedHashMap<String, Any?>()) { (key, child) -> key as String to export(child) }
    }
}
