/*
 * Generates, normalizes and validates short tags and codes, derives a default display name from a
 * tag, and turns hub action data into SoltazoAction values.
 */
package co.soltazo.id

import java.security.SecureRandom
import java.util.Locale

internal object SoltazoUtil {

    private const val TAG_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()

    fun randomTag(length: Int = 8): String {
        val sb = StringBuilder()
        // Each character is drawn uniformly from the 32-character alphabet; length 0 yields an
        // empty string.
        repeat(length) { sb.append(TAG_ALPHABET[random.nextInt(TAG_ALPHABET.length)]) }
        return sb.toString()
    }

    /**
     * Uppercases first, then keeps only ASCII letters and digits, e.g. "ab-c 12" becomes "ABC12";
     * the length is not checked here, which isValidTag does.
     */
    fun normalizeTag(input: String): String =
        input.uppercase(Locale.ROOT).filter { it in 'A'..'Z' || it in '0'..'9' }

    /**
     * Unlike normalizeTag it trims and keeps hyphens, e.g. " ab-1 " becomes "AB-1".
     */
    fun normalizeCode(input: String): String =
        input.trim().uppercase(Locale.ROOT)
            .filter { it in 'A'..'Z' || it in '0'..'9' || it == '-' }

    fun isValidCode(code: String): Boolean = Regex("^[A-Z0-9-]{3,32}$").matches(code)

    fun isValidTag(tag: String): Boolean = Regex("^[A-Z0-9]{8}$").matches(tag)

    /**
     * Takes up to four characters, so a shorter tag is used whole.
     */
    fun defaultDisplayName(tag: String): String = "Player " + tag.take(4)

    /**
     * Converts a hub action type and payload to a [SoltazoAction].
     * Returns null when the type is not a non-blank string or is grant_reward.
     */
    fun parseHubAction(type: Any?, payload: Any?): SoltazoAction? {
        val t = type as? String ?: return null
        if (t.isBlank() || t == "grant_reward") return null
        // Non-string keys are dropped and a non-map payload becomes an empty map.
        @Suppress("UNCHECKED_CAST")
        val map = (payload as? Map<*, *>)?.filterKeys { it is String } as? Map<String, Any>
            ?: emptyMap()
        return SoltazoAction(t, map)
    }
}
