/*
 * Claims an inbox message by id; checkNotNull throws IllegalStateException on a null result.
 */
package co.soltazo.id.compose

import co.soltazo.id.InboxMessage

internal suspend fun claimMessage(ui: DrawerUi, m: InboxMessage) {
    checkNotNull(ui.id.claimMessage(m.id))
}
