/*
 * Returns the broadcast list from ui.id unchanged, without an account check.
 */
package co.soltazo.id.compose

import co.soltazo.id.Broadcast

internal suspend fun inboxBroadcasts(ui: DrawerUi): List<Broadcast> =
    ui.id.broadcasts()
