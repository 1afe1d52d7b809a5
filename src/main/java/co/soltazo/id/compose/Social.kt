/*
 * Builds the friends and rewards drawer screens from data loaded through `ui.id`, and shows the
 * results with `ui.skin` controls. Friends first resolves an age band and shows friend features
 * only for bands other than CHILD and UNKNOWN. Rewards builds an Inbox by loading achievements,
 * messages and broadcasts together, then filters them by whether rewards can be granted. Both
 * screens set `ui.work.message`, `ui.work.confirm` or `ui.work.refresh` for the surrounding drawer
 * to act on, and grey out buttons while `ui.work.busy` is set.
 */
package co.soltazo.id.compose

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import co.soltazo.id.AchievementState
import co.soltazo.id.AddFriendStatus
import co.soltazo.id.AgeBand
import co.soltazo.id.FriendRequest
import co.soltazo.id.FriendSummary
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

@Composable
internal fun DrawerUi.Friends(invite: (() -> Unit)?) {
    val ui = this
    // When the "friends" feature is disabled, the band is forced to CHILD, so the screen shows the
    // restricted text without asking for the real age.
    ui.Load({ if (ui.id.isEnabled("friends")) ui.id.getAgeBand() else AgeBand.CHILD }) { age ->
        when (age) {
            AgeBand.CHILD -> Text(stringResource(R.string.lid_restricted))
            AgeBand.UNKNOWN -> {
                val title = stringResource(R.string.lid_age)
                Text(title)
                // Each band button opens a confirmation prompt titled with the age question, and
                // the chosen band is only submitted through ageConfirm once that prompt is
                // accepted.
                listOf(AgeBand.CHILD to R.string.lid_child, AgeBand.TEEN to R.string.lid_teen, AgeBand.ADULT to R.string.lid_adult).forEach { (band, id) ->
                    val label = stringResource(id)
                    ui.skin.Button(label, Mark.ACCOUNT, !ui.work.busy) { ui.work.confirm = Prompt(title, label) { ageConfirm(ui, band) } }
                }
            }
            else -> FriendList(ui, invite)
        }
    }
}

/**
 * Falls back to the tag when the display name is empty or whitespace-only, so a row is never left
 * without a label.
 */
private fun label(friend: FriendSummary) = friend.displayName.ifBlank { friend.tag }

@Composable
private fun FriendList(ui: DrawerUi, invite: (() -> Unit)?) {
    val context = LocalContext.current
    // The typed code is held in remembered state, so it survives recomposition while the user
    // types.
    val code = remember { mutableStateOf("") }
    ui.skin.Button("${stringResource(R.string.lid_code)} · ${ui.player.tag}", Mark.COPY, !ui.work.busy) {
        // The clipboard service may be unavailable, so the copy is skipped in that case, but the
        // copied message is still shown.
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Soltazo ID", ui.player.tag))
        ui.work.message = context.getString(R.string.lid_copied)
    }
    if (invite != null) ui.skin.Button(stringResource(R.string.lid_invites), Mark.INVITE, !ui.work.busy, invite)
    // Input is cut to 32 characters; pasting a 40-character string keeps only its first 32.
    ui.skin.Input(code.value, stringResource(R.string.lid_code)) { code.value = it.take(32) }
    ui.Action(stringResource(R.string.lid_add), Mark.ADD, code.value.isNotBlank()) {
        val status = ui.id.addFriend(code.value)
        val message = when (status) {
            AddFriendStatus.ACCEPTED -> R.string.lid_accepted
            AddFriendStatus.SENT -> R.string.lid_sent
            AddFriendStatus.ALREADY_FRIENDS -> R.string.lid_already
            else -> R.string.lid_bad_code
        }
        ui.work.message = context.getString(message)
        // Only SENT and ACCEPTED change server-side lists, so only they bump the refresh counter;
        // ALREADY_FRIENDS and bad codes just show a message.
        if (status == AddFriendStatus.SENT || status == AddFriendStatus.ACCEPTED) ui.work.refresh++
    }
    // Requests and friends are fetched one after the other; requests arrive as a pair of received
    // (first) and sent (second) lists.
    ui.Load({ ui.id.friendRequests() to ui.id.friends() }) { (requests, friends) ->
        val received = requests.first
        val sent = requests.second
        if (received.isNotEmpty()) Text(stringResource(R.string.lid_requests), style = MaterialTheme.typography.titleLarge)
        received.forEach { request ->
            Text(request.other?.let(::label) ?: stringResource(R.string.lid_guest))
            ui.Action(stringResource(R.string.lid_accept), Mark.CONFIRM, run = acceptFriendRequest(ui, request))
            ui.Action(stringResource(R.string.lid_decline), Mark.CANCEL, run = declineFriendRequest(ui, request))
        }
        if (sent.isNotEmpty()) Text(stringResource(R.string.lid_pending), style = MaterialTheme.typography.titleLarge)
        sent.forEach { request ->
            Text(request.other?.let(::label) ?: stringResource(R.string.lid_guest))
            ui.Action(stringResource(R.string.lid_cancel), Mark.CANCEL, run = cancelFriendRequest(ui, request))
        }
        Text("${stringResource(R.string.lid_friends)} · ${friends.size}", style = MaterialTheme.typography.titleLarge)
        // Keying each row by uid ties its remembered open flag to that friend, so removing one
        // friend does not pass its expanded state to the next row.
        friends.forEach { friend -> key(friend.uid) {
            val remove = stringResource(R.string.lid_remove)
            val request = { ui.work.confirm = Prompt("${label(friend)} · ${friend.tag}", remove) { removeFriend(ui, friend) } }
            // A skin implementing FriendRowSkin draws the whole row itself; any other skin gets a
            // tap-to-expand button showing tag, XP and remove.
            val rich = ui.skin as? FriendRowSkin
            if (rich != null) rich.FriendRow(friend, remove, !ui.work.busy, request)
            else {
                var open by remember { mutableStateOf(false) }
                ui.skin.Button(label(friend), Mark.FRIENDS, !ui.work.busy) { open = !open }
                if (open) {
                    Text("${friend.tag} · ${friend.soltazoXp} XP")
                    ui.skin.Button(remove, Mark.REMOVE, !ui.work.busy, request)
                }
            }
        } }
    }
}

/**
 * The three inbox sources load in parallel while the game rules are fetched on this coroutine;
 * coroutineScope waits for all of them, and a failure in one cancels the others.
 */
private suspend fun inbox(ui: DrawerUi) = coroutineScope {
    val awards = async { inboxAchievements(ui) }
    val notes = async { inboxMessages(ui) }
    val deliveries = async { inboxBroadcasts(ui) }
    val rules = ui.id.game()
    // Rewards can only be claimed when the game is active and the app is allowed to grant them.
    val canGrant = rules != null && rules.active && rules.rewardTypes?.isEmpty() != true && ui.id.actions.has("grant_reward")
    val prizes = ArrayList<Prize>()
    val medals = ArrayList<AchievementState>()
    awards.await().forEach { award ->
        val reward = award.reward
        // Achievements with a reward are shown only if that reward can be granted.
        if (reward == null || (canGrant && ui.id.acceptsReward(reward))) {
            // With a RewardSkin, every eligible achievement becomes a medal, claimed or not;
            // otherwise only unclaimed ones become prizes.
            if (ui.skin is RewardSkin) medals += award
            else if (award.claimedAt == null) {
                val title = if (award.xp > 0) "${award.title} · ${award.xp} XP" else award.title
                // A locked achievement (no unlockedAt) is listed without a claim action.
                val claim = award.takeIf { it.unlockedAt != null }?.let { suspend { claimInboxAchievement(ui, it) } }
                prizes += Prize(title, award.description, claim)
            }
        }
    }
    notes.await().forEach { note ->
        val reward = note.reward
        // Messages without a reward are always shown as plain entries, even when canGrant is false.
        if (reward == null) prizes += Prize(note.title, note.body, null)
        else if (canGrant && note.claimedAt == null && ui.id.acceptsReward(reward)) prizes += Prize(note.title, note.body) { claimMessage(ui, note) }
    }
    deliveries.await().forEach { delivery ->
        val reward = delivery.reward
        if (reward == null) prizes += Prize(delivery.title, delivery.body, null)
        else if (canGrant && !delivery.claimed && ui.id.acceptsReward(reward)) prizes += Prize(delivery.title, delivery.body) { claimBroadcast(ui, delivery) }
    }
    ui.checkAccount()
    // The promo-code field needs both reward granting and the "codes" feature.
    Inbox(prizes.sortedWith(PrizeClaimOrder()), canGrant && ui.id.isEnabled("codes"), medals)
}

@Composable
internal fun DrawerUi.Rewards() {
    val ui = this
    val context = LocalContext.current
    // The cache stores a uid with its inbox, so a cached inbox is reused only for the player it
    // was loaded for.
    val cached = ui.work.rewards?.takeIf { it.first == ui.player.uid }?.second
    // Caching happens only for a RewardSkin whose loaded inbox has no prizes.
    ui.Load({ inbox(ui).also { loaded -> if (ui.skin is RewardSkin && loaded.prizes.isEmpty()) ui.work.rewards = ui.player.uid to loaded } }, cached) { loaded ->
        val medalSkin = ui.skin as? RewardSkin
        if (medalSkin != null && loaded.medals.isNotEmpty()) medalSkin.Medals(loaded.medals, !ui.work.busy, stringResource(R.string.lid_claim)) { key ->
            ui.work.run { claimReward(ui, key, context) }
        }
        // The promo field can still appear when the empty-inbox text below is shown, because that
        // text checks only prizes and medals.
        if (loaded.codes) {
            val code = remember { mutableStateOf("") }
            ui.skin.Input(code.value, stringResource(R.string.lid_promo)) { code.value = it.take(64) }
            ui.Action(stringResource(R.string.lid_promo), Mark.REWARDS, code.value.isNotBlank()) { redeemCode(ui, context, code) }
        }
        if (loaded.prizes.isEmpty() && loaded.medals.isEmpty()) Text(stringResource(R.string.lid_empty))
        loaded.prizes.forEach { prize ->
            Text(prize.title, style = MaterialTheme.typography.titleMedium)
            prize.body?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            // The claim button appears only for prizes that carry a claim action.
            if (prize.claim != null) ui.Action(stringResource(R.string.lid_claim), Mark.REWARDS) { claimPrize(prize, ui, context) }
        }
    }
}

private suspend fun ageConfirm(ui: DrawerUi, band: AgeBand) {
    ui.id.setAgeBand(band)
}

private fun acceptFriendRequest(ui: DrawerUi, request: FriendRequest): suspend () -> Unit = { ui.id.acceptFriend(request.id) }

private fun declineFriendRequest(ui: DrawerUi, request: FriendRequest): suspend () -> Unit = { ui.id.declineFriend(request.id) }

private fun cancelFriendRequest(ui: DrawerUi, request: FriendRequest): suspend () -> Unit = { ui.id.cancelFriendRequest(request.id) }
