/*
 * Calls the prize's own claim, then sets the claimed message and increments refresh, with no
 * account check.
 */
package co.soltazo.id.compose

import android.content.Context

internal suspend fun claimPrize(prize: Prize, ui: DrawerUi, ctx: Context) {
    prize.claim?.invoke()
    ui.work.message = ctx.getString(R.string.lid_claimed)
    ui.work.refresh++
}
