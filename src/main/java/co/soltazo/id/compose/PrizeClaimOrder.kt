/*
 * Orders prizes with a non-null claim ahead of null ones, because false sorts before true.
 */
package co.soltazo.id.compose

import java.util.Comparator

internal class PrizeClaimOrder : Comparator<Prize> {
    override fun compare(a: Prize, b: Prize) =
        compareValues(a.claim == null, b.claim == null)
}
