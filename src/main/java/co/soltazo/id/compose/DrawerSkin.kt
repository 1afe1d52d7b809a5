/*
 * The drawer's look: a skin gives the panel colours and draws the portrait, buttons, corner
 * controls and text field. Mark names a button's meaning, DrawerPage the pages with their titles,
 * and Prompt a confirmation with the operation it runs once accepted.
 */
package co.soltazo.id.compose

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import co.soltazo.id.Player

/** Draws the drawer's controls; pages call it for every visible piece. */
public interface DrawerSkin {
    public val paper: Color
    public val ink: Color
    public val accent: Color

    /** The player's card with level text, XP text and level progress (0..1). */
    @Composable
    public fun Portrait(player: Player, level: String, xp: String, progress: Float)

    @Composable
    public fun Button(label: String, mark: Mark, enabled: Boolean, onClick: () -> Unit)

    /** A close (true) or back (false) control; label is its spoken name. */
    @Composable
    public fun Corner(close: Boolean, label: String, onClick: () -> Unit)

    @Composable
    public fun Input(value: String, label: String, change: (String) -> Unit)
}

/** What a button does, for skins that draw a glyph for it. */
public enum class Mark { ACCOUNT, ADD, CANCEL, CLOUD, CONFIRM, COPY, FRIENDS, GAMES, INVITE, LINK, REMOVE, REWARDS }

/** The drawer's pages, each with its title string. */
public enum class DrawerPage(@StringRes public val title: Int) {
    PROFILE(R.string.lid_profile),
    ACCOUNT(R.string.lid_account),
    REWARDS(R.string.lid_rewards),
    GAMES(R.string.lid_games),
    FRIENDS(R.string.lid_friends),
    CLOUD(R.string.lid_cloud),
}

/** A confirmation: its text, the confirm button's label and the operation run once confirmed. */
public data class Prompt(val body: String, val label: String, val operation: suspend () -> Unit)
