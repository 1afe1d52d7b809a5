/*
 * Holds a reward as a type, an optional amount and extra fields, and converts it to and from a
 * flat map.
 */
package co.soltazo.id

data class Reward(
    val type: String,
    val amount: Long? = null,
    val extra: Map<String, Any> = emptyMap(),
) {
    fun toMap(): Map<String, Any> = buildMap {
        // Extra goes in first, so any "type" or "amount" entry in it is overwritten.
        putAll(extra)
        put("type", type)
        if (amount != null) put("amount", amount)
    }

    internal companion object {
        fun fromMap(map: Map<*, *>?): Reward? {
            val type = map?.get("type") as? String ?: return null
            // Any Number is accepted and truncated, e.g. 2.9 becomes 2.
            val amount = (map["amount"] as? Number)?.toLong()
            @Suppress("UNCHECKED_CAST")
            val extra = map.filterKeys { it is String && it != "type" && it != "amount" }
                .mapKeys { it.key as String } as Map<String, Any>
            return Reward(type, amount, extra)
        }
    }
}
