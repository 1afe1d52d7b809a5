/*
 * Checks the account, removes the friend by uid, then increments refresh.
 */
package co.soltazo.id.compose

import co.soltazo.id.FriendSummary

internal suspend fun removeFriend(ui: DrawerUi, friend: FriendSummary) {
    ui.checkAccount()
    ui.id.removeFriend(friend.uid)
    ui.work.refresh++
}
