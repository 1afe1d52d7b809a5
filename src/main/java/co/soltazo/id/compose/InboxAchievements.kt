/*
 * Returns the achievement list from ui.id unchanged, without an account check.
 */
package co.soltazo.id.compose

import co.soltazo.id.AchievementState

internal suspend fun inboxAchievements(ui: DrawerUi): List<AchievementState> =
    ui.id.achievements()
