/*
 * Claims an achievement by its id, with no account check, message or refresh.
 */
package co.soltazo.id.compose

import co.soltazo.id.AchievementState

internal suspend fun claimInboxAchievement(ui: DrawerUi, a: AchievementState) {
    ui.id.claimAchievement(a.id)
}
