/*
 * Shows the player drawer in the Paper skin over the host activity. The first open mounts one
 * ComposeView holding a PlayerDrawerHost; every open stores its options with a bumped counter, and
 * the counter's effect asks the host for the Friends or Profile page.
 */
package com.fenvotra.workshop.ads

import android.app.Activity
import android.view.ViewGroup.LayoutParams
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView

import co.soltazo.id.SoltazoIdKit
import co.soltazo.id.compose.DrawerPage
import co.soltazo.id.compose.LocalOpenPlayerDrawer
import co.soltazo.id.compose.PlayerDrawerHost

internal class PrintDrawer(
    private val host: Activity,
    private val kit: SoltazoIdKit,
    private val onToggle: () -> Unit,
    private val onOpenInvitations: () -> Unit,
) {
    /** The last open's (friends, reduceMotion, dark). */
    private val options = mutableStateOf(Triple(false, false, false))
    /** Bumped by every open, so repeating the same options opens the drawer again. */
    private val requests = mutableIntStateOf(0)
    private var mounted = false

    fun open(friends: Boolean, reduceMotion: Boolean, dark: Boolean) {
        options.value = Triple(friends, reduceMotion, dark)
        requests.intValue++
        if (mounted) return
        mounted = true
        // The host is a ComponentActivity, so addContentView gives the view its lifecycle,
        // view-model and saved-state owners.
        val view = ComposeView(host)
        view.setContent {
            val (toFriends, calm, night) = options.value
            val paper = remember(night) { Paper(night, onToggle) }
            PlayerDrawerHost(kit, paper, calm, invitations = onOpenInvitations) {
                val openDrawer = LocalOpenPlayerDrawer.current
                LaunchedEffect(requests.intValue) { openDrawer(if (toFriends) DrawerPage.FRIENDS else DrawerPage.PROFILE) }
            }
        }
        host.addContentView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
