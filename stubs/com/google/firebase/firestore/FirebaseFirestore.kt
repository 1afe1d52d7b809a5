/*
 * Replacement for Cloud Firestore (not served here): an in-memory document store per Firebase app.
 * Documents live under slash paths; writes, batches and transactions apply atomically under one lock,
 * server timestamps take the write time, numbers are stored as Long and Double, and every call
 * answers with a completed Task. It stores and returns only what is written.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import java.util.Date
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    internal val documents = TreeMap<String, Map<String, Any?>>()

    fun collection(path: String) = CollectionReference(this, path.trim('/'))

    fun document(path: String) = DocumentReference(this, path.trim('/'))

    fun batch() = WriteBatch(this)

    /**
     * The function runs once under the store's lock and is never retried, unlike Firestore, which
     * may rerun it on contention.
     */
    fun <T> runTransaction(function: (Transaction) -> T): Task<T> = attempt {
        val tx = Transaction(this)
        val result = function(tx)
        apply(tx.writes)
        result
    }

    internal fun <T> attempt(work: () -> T?): Task<T> = try {
        Tasks.forResult<T>(synchronized(this) { work() })
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    internal fun read(ref: DocumentReference) = DocumentSnapshot(ref, synchronized(this) { documents[ref.path] })

    /** Applies writes in order; an update of a missing document fails them all. */
    internal fun apply(writes: List<Write>) {
        val now = Timestamp(Date())
        val staged = HashMap<String, Map<String, Any?>?>()
        for (w in writes) {
            val old = if (w.ref.path in staged) staged[w.ref.path] else documents[w.ref.path]
            staged[w.ref.path] = when {
                w.data == null -> null
                // Keys are taken whole, so "a.b" sets a top-level field of that name; Firestore's
                // update reads dots as a nested field path.
                w.merge -> (old ?: throw FirebaseFirestoreException("No document to update: ${w.ref.path}", FirebaseFirestoreException.Code.NOT_FOUND))
                    .let { base -> base + w.data.mapValues { (k, v) -> resolve(v, base[k], now) } }
                else -> w.data.mapValues { (_, v) -> resolve(v, null, now) }
            }
        }
        for ((path, data) in staged) if (data == null) documents.remove(path) else documents[path] = data
    }

    private fun resolve(value: Any?, old: Any?, now: Timestamp): Any? = when (value) {
        is FieldValue.ServerTimestamp -> now
        is FieldValue.Increment -> when {
            old is Long -> old + value.by
            old is Number -> old.toDouble() + value.by
            else -> value.by
        }
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to resolve(v, null, now) }
        is List<*> -> value.map { resolve(it, null, now) }
        is Array<*> -> value.map { resolve(it, null, now) }
        else -> value
    }

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFirestore =
            synchronized(instances) { instances.getOrPut(app.name) { FirebaseFirestore() } }
    }
}

internal class Write(val ref: DocumentReference, val data: Map<String, Any?>?, val merge: Boolean = false)

class DocumentReference internal constructor(val firestore: FirebaseFirestore, val path: String) {
    init {
        require(path.split('/').size % 2 == 0) { "Invalid document reference: $path" }
    }

    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(firestore, "$path/${name.trim('/')}")

    fun get(): Task<DocumentSnapshot> = get(Source.DEFAULT)

    /**
     * The source is ignored; Firestore fails a CACHE read of an uncached document.
     */
    fun get(source: Source): Task<DocumentSnapshot> = firestore.attempt { firestore.read(this) }

    fun set(data: Map<String, Any?>): Task<Void> = write(Write(this, data))

    fun update(data: Map<String, Any?>): Task<Void> = write(Write(this, data, merge = true))

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> = write(Write(this, null))

    private fun write(w: Write): Task<Void> = firestore.attempt { firestore.apply(listOf(w)); null }

    override fun equals(other: Any?) = other is DocumentReference && other.firestore === firestore && other.path == path
    override fun hashCode() = path.hashCode()
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists() = data != null

    /**
     * Dotted names are one key here, not nested paths as in Firestore.
     */
    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String) = get(field) as String?

    fun getLong(field: String) = (get(field) as Number?)?.toLong()

    fun getDouble(field: String) = (get(field) as Number?)?.toDouble()

    fun getBoolean(field: String) = get(field) as Boolean?

    fun getTimestamp(field: String) = get(field) as Timestamp?
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<Write>()

    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += Write(ref, data) }

    fun update(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += Write(ref, data, merge = true) }

    fun delete(ref: DocumentReference) = apply { writes += Write(ref, null) }

    /**
     * The batch stays usable after commit, and committing again reapplies its writes; Firestore
     * throws IllegalStateException on a committed batch.
     */
    fun commit(): Task<Void> = firestore.attempt { firestore.apply(writes.toList()); null }
}

/** Reads see the store as it stands; writes are kept and applied together when the function returns. */
class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = ArrayList<Write>()

    /**
     * Reads may follow writes and never see them, whereas Firestore fails a transaction that reads
     * after writing.
     */
    fun get(ref: DocumentReference): DocumentSnapshot = firestore.read(ref)

    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += Write(ref, data) }

    fun update(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += Write(ref, data, merge = true) }

    fun update(ref: DocumentReference, field: String, value: Any?) = update(ref, mapOf(field to value))

    fun delete(ref: DocumentReference) = apply { writes += Write(ref, null) }
}

/** Sentinels resolved when a write is applied. */
abstract class FieldValue internal constructor() {
    internal object ServerTimestamp : FieldValue()
    internal class Increment(val by: Long) : FieldValue()

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp

        @JvmStatic
        fun increment(by: Long): FieldValue = Increment(by)
    }
}

class FieldPath private constructor(internal val name: String?) {
    companion object {
        @JvmStatic
        fun documentId() = FieldPath(null)

        internal fun named(field: String) = FieldPath(field)
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED,
        RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE,
        DATA_LOSS, UNAUTHENTICATED,
    }
}
