/*
 * Claims a broadcast by id; checkNotNull throws IllegalStateException on a null result.
 */
package co.soltazo.id.compose

import co.soltazo.id.Broadcast

internal suspend fun claimBroadcast(ui: DrawerUi, b: Broadcast) {
    checkNotNull(ui.id.claimBroadcast(b.id))
}
