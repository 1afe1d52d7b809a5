/*
 * Checks the account and claims the achievement by key, then clears rewards, sets the claimed
 * message and increments refresh.
 */
package co.soltazo.id.compose

import android.content.Context

internal suspend fun claimReward(ui: DrawerUi, key: String, ctx: Context) {
    ui.checkAccount()
    ui.id.claimAchievement(key)
    ui.work.rewards = null
    ui.work.message = ctx.getString(R.string.lid_claimed)
    ui.work.refresh++
}
