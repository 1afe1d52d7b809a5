/*
 * Returns the inbox message list from ui.id unchanged, without an account check.
 */
package co.soltazo.id.compose

import co.soltazo.id.InboxMessage

internal suspend fun inboxMessages(ui: DrawerUi): List<InboxMessage> =
    ui.id.inbox()
