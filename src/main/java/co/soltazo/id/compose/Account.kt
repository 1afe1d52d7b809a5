/*
 * Drawer pages for a player's profile, account settings and other games, written as composables on
 * DrawerUi so they share its player, id, kit, skin and work state. Profile reads the level size
 * and feature flags once, then shows the level portrait and buttons that pass a DrawerPage to go.
 * Account edits the name and links a guest to Google, and sends logout, delete and account switch
 * through work.confirm prompts. Games lists id.otherGames() as launch actions.
 */
package co.soltazo.id.compose

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import co.soltazo.id.AgeBand
import co.soltazo.id.GameConfig
import co.soltazo.id.SoltazoGoogleSignIn
import co.soltazo.id.SignInResult
import co.soltazo.id.deleteAccount as deleteSoltazoAccount

@Composable internal fun DrawerUi.Profile(hasCloud: Boolean, go: (DrawerPage) -> Unit) {
    var perLevel by remember { mutableLongStateOf(100L) }
    var friends by remember { mutableStateOf(true) }
    var games by remember { mutableStateOf(false) }
    // XP per level comes from the registry; failures keep the defaults
    LaunchedEffect(Unit) { runCatching {
        // A non-number value gives 100, and coerceAtLeast(1) keeps the divisions below from
        // dividing by zero.
        val config = id.registry(); perLevel = ((config["soltazoLevelXp"] as? Number)?.toLong() ?: 100L).coerceAtLeast(1L)
        friends = id.isEnabled("friends"); games = id.otherGames().isNotEmpty()
    } }
    // Builds a separate click handler for each button, bound to its page.
    fun open(page: DrawerPage): () -> Unit = { go(page) }
    val xp = player.soltazoXp.coerceAtLeast(0L)
    // For example, xp 250 with perLevel 100 gives level 3, "50 / 100 XP" and progress 0.5;
    // negative XP counts as 0, so it shows level 1.
    skin.Portrait(player, stringResource(R.string.lid_level, xp / perLevel + 1), "${xp % perLevel} / $perLevel XP", (xp % perLevel).toFloat() / perLevel)
    if (friends) skin.Button(stringResource(R.string.lid_friends), Mark.FRIENDS, true, open(DrawerPage.FRIENDS))
    skin.Button(stringResource(R.string.lid_rewards), Mark.REWARDS, true, open(DrawerPage.REWARDS))
    if (hasCloud) skin.Button(stringResource(R.string.lid_cloud), Mark.CLOUD, true, open(DrawerPage.CLOUD))
    // Guests can link only when a web client id is set; the button opens the same ACCOUNT page
    // either way.
    val linkable = player.isGuest && kit.config.webClientId.isNotBlank()
    skin.Button(stringResource(if (linkable) R.string.lid_link else R.string.lid_account), Mark.ACCOUNT, true, open(DrawerPage.ACCOUNT))
    if (games) skin.Button(stringResource(R.string.lid_games), Mark.GAMES, true, open(DrawerPage.GAMES))
}

@Composable internal fun DrawerUi.Account() {
    // Google sign-in below needs the activity, so without one the page draws nothing.
    val ctx = LocalContext.current; val activity = LocalActivity.current ?: return
    // Keyed on displayName, so the field resets once a saved name comes back.
    var name by remember(player.displayName) { mutableStateOf(player.displayName) }
    val client = kit.config.webClientId
    Text(stringResource(R.string.lid_name)); skin.Input(name, stringResource(R.string.lid_name)) { name = it.take(24) }
    // Shown only while the trimmed text differs from the saved name, and disabled when the text is
    // blank.
    if (name.trim() != player.displayName) Action(stringResource(R.string.lid_save), Mark.CONFIRM, name.isNotBlank()) { id.updateProfile(name.trim()); work.message = ctx.getString(R.string.lid_saved) }
    if (player.isGuest && client.isNotBlank()) Action(stringResource(R.string.lid_link), Mark.LINK) {
        // A null token ends the action quietly, before checkAccount or the sign-in run.
        val token = SoltazoGoogleSignIn.idToken(activity, client, false) ?: return@Action; checkAccount()
        val result = id.signInWithGoogle(token)
        if (result is SignInResult.Conflict) work.confirm = Prompt(ctx.getString(R.string.lid_conflict), ctx.getString(R.string.lid_switch), accountSwitch(result))
    } else if (!player.isGuest) Text(stringResource(R.string.lid_linked))
    // The sharing toggle appears only for TEEN or ADULT bands, and its label follows the current
    // shareActivity.
    Load({ id.getAgeBand() }) { age -> if (age == AgeBand.TEEN || age == AgeBand.ADULT) Action(stringResource(if (player.shareActivity) R.string.lid_hide else R.string.lid_show), Mark.FRIENDS) { toggleActivityShare(ctx) } }
    if (!player.isGuest) { val q = stringResource(R.string.lid_logout); skin.Button(q, Mark.CANCEL, !work.busy) { work.confirm = Prompt(ctx.getString(R.string.lid_logout_note), q, logoutAccount()) } }
    // Guests also get Delete; both buttons stay disabled while work is busy, and the note names
    // the app's label.
    val q = stringResource(R.string.lid_delete); skin.Button(q, Mark.REMOVE, !work.busy) { work.confirm = Prompt(ctx.getString(R.string.lid_delete_note, ctx.applicationInfo.loadLabel(ctx.packageManager)), q, deleteAccount(client, activity)) }
}

@Composable internal fun DrawerUi.Games() { Load({ id.otherGames() }) { games -> games.forEach { game -> Action(game.name, Mark.GAMES) { launchGame(game) } } } }

private fun DrawerUi.accountSwitch(conflict: SignInResult.Conflict): suspend () -> Unit = { id.switchAccount(conflict) }

private fun DrawerUi.logoutAccount(): suspend () -> Unit = { id.signOut() }

// A linked player's Google sign-in is refreshed first, so the deletion runs on a recent sign-in.
private fun DrawerUi.deleteAccount(client: String, activity: Activity): suspend () -> Unit = {
    if (!player.isGuest && client.isNotBlank()) SoltazoGoogleSignIn.idToken(activity, client)?.let { id.signInWithGoogle(it) }
    deleteSoltazoAccount(id)
}

private suspend fun DrawerUi.toggleActivityShare(ctx: Context) {
    id.setShareActivity(!player.shareActivity)
    work.message = ctx.getString(R.string.lid_saved)
}

// Opens the installed game, else its web page; a game with neither does nothing.
private fun DrawerUi.launchGame(game: GameConfig) {
    val ctx = kit.context
    val intent = (game.raw["androidPackage"] as? String)?.let { ctx.packageManager.getLaunchIntentForPackage(it) }
        ?: (game.raw["url"] as? String)?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: return
    ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
