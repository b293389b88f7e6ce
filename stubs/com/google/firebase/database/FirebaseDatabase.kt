/*
 * Stand-in for Firebase Realtime Database (firebase-database is not served here, and the database is
 * a remote service): one in-memory tree for the process, written with setValue and read with
 * addListenerForSingleValueEvent. Nothing is kept on disk or sent anywhere.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Modifier
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    val reference = DatabaseReference(emptyList())

    companion object {
        private val instance = FirebaseDatabase()
        internal val root = TreeMap<String, Any?>()

        @JvmStatic
        fun getInstance() = instance
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor(val message: String)

class DatabaseReference internal constructor(private val path: List<String>) {
    /**
     * Any characters are accepted in a path here, while Firebase rejects keys containing '.', '#',
     * '$', '[' or ']'.
     */
    fun child(pathString: String) = DatabaseReference(path + pathString.split('/').filter { it.isNotEmpty() })

    /** Writes maps, text, numbers and objects (by their fields); null deletes the node. */
    fun setValue(value: Any?) {
        // The write is done before setValue returns, and nothing is returned. Firebase's setValue
        // instead returns a Task that completes once the server accepts the write.
        val tree = tree(value)
        synchronized(FirebaseDatabase.root) {
            var node: MutableMap<String, Any?> = FirebaseDatabase.root
            if (path.isEmpty()) {
                node.clear()
                (tree as? Map<String, Any?>)?.let(node::putAll)
                return
            }
            for (key in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node[key] as? MutableMap<String, Any?> ?: TreeMap<String, Any?>().also { node[key] = it }
            }
            if (tree == null) node.remove(path.last()) else node[path.last()] = tree
        }
    }

    /** The listener gets the node's contents as they are now, later on the main thread. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val snapshot = synchronized(FirebaseDatabase.root) {
            DataSnapshot(tree(path.fold(FirebaseDatabase.root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }))
        }
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    private fun tree(value: Any?): Any? = when (value) {
        null, is String, is Number, is Boolean -> value
        is Map<*, *> -> value.entries.mapNotNull { (k, v) -> tree(v)?.let { k.toString() to it } }.toMap(TreeMap())
        else -> tree(value.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .associate { it.isAccessible = true; it.name to it.get(value) })
    }
}

class DataSnapshot internal constructor(private val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.values?.map { DataSnapshot(it) } ?: emptyList()

    /** A node of fields fills a new object of the class through its no-argument constructor. */
    fun <T> getValue(valueType: Class<T>): T? {
        if (value !is Map<*, *>) return valueType.cast(value)
        val result = valueType.getDeclaredConstructor().newInstance()
        for (field in valueType.declaredFields) {
            val v = value[field.name] ?: continue
            if (Modifier.isStatic(field.modifiers)) continue
            field.isAccessible = true
            field.set(result, if (field.type == String::class.java) v.toString() else v)
        }
        return result
    }
}
