/*
 * Replacement for Firestore queries (not served here): filters, ordering, a start cursor and a limit
 * over the documents directly under a collection path of the in-memory store.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

open class Query internal constructor(
    val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(DocumentSnapshot) -> Boolean> = emptyList(),
    private val order: Pair<FieldPath, Direction>? = null,
    private val after: List<Any?>? = null,
    private val max: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(
        filters: List<(DocumentSnapshot) -> Boolean> = this.filters,
        order: Pair<FieldPath, Direction>? = this.order,
        after: List<Any?>? = this.after,
        max: Long? = this.max,
    ) = Query(firestore, collectionPath, filters, order, after, max)

    /**
     * Kotlin == is used, so 1 misses a stored 1.0; Firestore matches integers and doubles by
     * numeric value.
     */
    fun whereEqualTo(field: String, value: Any?) = copy(filters = filters + { it.get(field) == normal(value) })

    fun whereArrayContains(field: String, value: Any) =
        copy(filters = filters + { (it.get(field) as? List<*>)?.contains(normal(value)) == true })

    fun orderBy(field: FieldPath, direction: Direction = Direction.ASCENDING) = copy(order = field to direction)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = orderBy(FieldPath.named(field), direction)

    fun startAfter(vararg values: Any?) = copy(after = values.toList())

    fun limit(count: Long) = copy(max = count)

    fun get(): Task<QuerySnapshot> = get(Source.DEFAULT)

    fun get(source: Source): Task<QuerySnapshot> = firestore.attempt {
        val depth = collectionPath.count { it == '/' } + 2
        val field = order?.first ?: FieldPath.documentId()
        val key = { d: DocumentSnapshot -> if (field.name == null) d.id else d.get(field.name) }
        // Documents lacking the ordered field stay in, sorting first when ascending; Firestore
        // leaves them out of a query ordered on that field.
        var docs = firestore.documents.entries
            .filter { (path, _) -> path.startsWith("$collectionPath/") && path.count { it == '/' } + 1 == depth }
            .map { (path, data) -> DocumentSnapshot(DocumentReference(firestore, path), data) }
            .filter { d -> filters.all { it(d) } }
            .sortedWith { a, b -> compare(key(a), key(b)) }
        if (order?.second == Direction.DESCENDING) docs = docs.reversed()
        after?.firstOrNull()?.let { cursor ->
            val sign = if (order?.second == Direction.DESCENDING) -1 else 1
            docs = docs.filter { sign * compare(key(it), cursor) > 0 }
        }
        QuerySnapshot(max?.let { docs.take(it.toInt()) } ?: docs)
    }

    private fun normal(value: Any?): Any? = when (value) {
        is Int, is Short, is Byte -> (value as Number).toLong()
        else -> value
    }

    @Suppress("UNCHECKED_CAST")
    private fun compare(a: Any?, b: Any?): Int = when {
        a == null || b == null -> compareValues(a == null, b == null).let { -it }
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a::class == b::class && a is Comparable<*> -> (a as Comparable<Any>).compareTo(b)
        else -> a.toString().compareTo(b.toString())
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) : Query(firestore, path) {
    init {
        require(path.split('/').size % 2 == 1) { "Invalid collection reference: $path" }
    }

    val id: String get() = path.substringAfterLast('/')

    fun document(id: String) = DocumentReference(firestore, "$path/${id.trim('/')}")
}
