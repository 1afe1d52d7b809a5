/*
 * The signed-in player's handle over Firebase Auth and Firestore of the soltazo-id app: signs a
 * guest in on first start, keeps the player as a StateFlow, and does the friends, rewards, inbox,
 * broadcasts, codes and actions work. Player data lives under players/{uid}, tags/{tag} maps a
 * friend code to its uid, friendRequests/{from_to} holds open requests, games/{gameId} the game
 * configs and their achievements, registry/config the shared settings.
 */
package co.soltazo.id

import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built only inside the module; gameId picks the games/{gameId} config and achievements, the card
 * document this player publishes, and which broadcasts and codes apply.
 */
class SoltazoId internal constructor(app: FirebaseApp, val gameId: String) {
    val auth: FirebaseAuth = FirebaseAuth.getInstance(app)
    internal val db: FirebaseFirestore = FirebaseFirestore.getInstance(app)
    /**
     * The loaded player; load sets it, and signOut, switchAccount, cleared and reloadPlayer
     * without a user reset it to null.
     */
    private val current = MutableStateFlow<Player?>(null)
    val player: StateFlow<Player?> = current
    val actions = SoltazoActions()
    /**
     * Serialises idTask so two first callers don't both sign a guest in or both create a player.
     */
    private val start = Mutex()
    /**
     * Cached by game(), including a null for a missing game document; acceptsReward reads it.
     */
    private var lastGame: GameConfig? = null
    /**
     * Run by deleteAccount with the uid before any data is removed.
     */
    internal var beforeAccountDeletion: (suspend (String) -> Unit)? = null

    internal fun playerDoc(uid: String) = db.collection("players").document(uid)
    private fun me() = playerDoc(uidNow())
    /**
     * Throws IllegalStateException("not signed in") when there is no Auth user; me() and every
     * call using it inherit that.
     */
    private fun uidNow() = checkNotNull(auth.currentUser?.uid) { "not signed in" }

    /** Signs a guest in when nobody is, and loads (or creates) the player. */
    suspend fun idTask(): Player = start.withLock {
        // The player is checked again inside the lock, so a caller that waited gets the one the
        // first caller loaded; an existing Auth user is reused before a guest is signed in.
        current.value ?: (auth.currentUser ?: auth.signInAnonymously().await().user!!).let { load(it.uid, it.isAnonymous) }
    }

    /**
     * Skips the lock once a player is loaded.
     */
    suspend fun ready(): Player = current.value ?: idTask()

    suspend fun reloadPlayer(): Player? {
        // With no Auth user the published player is cleared and null returned.
        val user = auth.currentUser ?: return null.also { current.value = null }
        return load(user.uid, user.isAnonymous)
    }

    /** Creates the player document with a free tag on first sight, then publishes the player. */
    private suspend fun load(uid: String, guest: Boolean): Player {
        val ref = playerDoc(uid)
        // In one transaction: returns the existing player document, or reserves a free tag and
        // writes both documents; Firestore wants all reads before writes, and the tag loop only
        // reads before the first set.
        val snap = db.runTransaction { tx ->
            val found = tx.get(ref)
            if (found.exists()) return@runTransaction found
            var tag: String
            // Draws random tags until tags/{tag} is absent; a retried transaction draws afresh.
            do { tag = SoltazoUtil.randomTag() } while (tx.get(db.document("tags/$tag")).exists())
            tx.set(db.document("tags/$tag"), mapOf("uid" to uid))
            tx.set(ref, mapOf(
                "tag" to tag, "displayName" to SoltazoUtil.defaultDisplayName(tag), "avatar" to null,
                "soltazoXp" to 0L, "shareActivity" to false, "ageBand" to AgeBand.UNKNOWN.wire,
                "createdAt" to FieldValue.serverTimestamp(),
            ))
            // Null marks a new player, whose document is read after commit so its server timestamp
            // is resolved.
            null
        }.await() ?: ref.get().await()
        // isGuest comes from Auth, not the document, and missing fields read as empty, 0 or false.
        val player = Player(
            uid, guest, snap.getString("displayName").orEmpty(), snap.getString("avatar"),
            snap.getString("tag").orEmpty(), snap.getLong("soltazoXp") ?: 0L, snap.getBoolean("shareActivity") == true,
        )
        current.value = player
        return player
    }

    suspend fun updateProfile(displayName: String?, avatar: String? = null): Player {
        val changes = buildMap<String, Any> {
            // Trimmed, ignored when blank, and cut to 24 characters: a 30-character name keeps its
            // first 24, while "   " leaves the name as it is.
            displayName?.trim()?.takeIf { it.isNotEmpty() }?.let { put("displayName", it.take(24)) }
            // A null avatar leaves the stored one unchanged.
            avatar?.let { put("avatar", it) }
        }
        // Nothing is written when both are absent, but the player is still reloaded.
        if (changes.isNotEmpty()) me().update(changes).await()
        // Throws when the Auth user went away meanwhile.
        return checkNotNull(reloadPlayer())
    }

    /**
     * Reads the document each time; a missing ageBand gives UNKNOWN.
     */
    suspend fun getAgeBand(): AgeBand = AgeBand.fromWire(me().get().await().getString("ageBand"))

    suspend fun setAgeBand(band: AgeBand) {
        me().update("ageBand", band.wire).await()
    }

    suspend fun setShareActivity(share: Boolean) {
        me().update("shareActivity", share).await()
        // Reloads so the published player shows the new shareActivity.
        reloadPlayer()
    }

    /**
     * A missing registry/config reads as an empty map, so isEnabled then reports every feature on.
     */
    suspend fun registry(): Map<String, Any?> = db.document("registry/config").get().await().data.orEmpty()

    /** A feature is on unless the registry's features map switches it off. */
    suspend fun isEnabled(feature: String): Boolean = (registry()["features"] as? Map<*, *>)?.get(feature) != false

    /**
     * Also stores the result in lastGame, so a missing game document resets it to null.
     */
    suspend fun game(): GameConfig? =
        db.document("games/$gameId").get().await().takeIf { it.exists() }?.gameConfig().also { lastGame = it }

    /**
     * Reads every game and keeps those other than this one whose active is a stored true.
     */
    suspend fun otherGames(): List<GameConfig> =
        db.collection("games").get().await().documents.map { it.gameConfig() }.filter { it.id != gameId && it.active }

    /** Rewards of the types the game lists; any type when the game lists none or isn't read yet. */
    fun acceptsReward(reward: Reward): Boolean = lastGame?.rewardTypes?.contains(reward.type) ?: true

    /** Links a guest to the Google account, or signs in to it; another player's account conflicts. */
    suspend fun signInWithGoogle(idToken: String): SignInResult {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        val user = auth.currentUser
        // A guest is linked instead of replaced, keeping its uid and so its player data.
        if (user != null && user.isAnonymous) {
            try {
                user.linkWithCredential(credential).await()
            } catch (e: FirebaseAuthUserCollisionException) {
                return SignInResult.Conflict(idToken)
            }
            // The player document already exists for this uid, so load only re-reads it, now with
            // isGuest false.
            return SignInResult.Success(load(user.uid, false))
        }
        // With no user, or a non-guest signed in, this signs in to the Google account directly.
        val signed = auth.signInWithCredential(credential).await().user!!
        return SignInResult.Success(load(signed.uid, false))
    }

    /** Leaves the guest and signs in to the Google account that the conflict names. */
    suspend fun switchAccount(conflict: SignInResult.Conflict): Player {
        // Signs the guest out and clears the player before signing in, so player observers see
        // null in between.
        auth.signOut()
        current.value = null
        val user = auth.signInWithCredential(GoogleAuthProvider.getCredential(conflict.idToken, null)).await().user!!
        return load(user.uid, false)
    }

    /** Signs out; the next idTask signs a new guest in. */
    suspend fun signOut() {
        auth.signOut()
        current.value = null
    }

    /**
     * Null when the player document is missing, so such players drop out of friends() through
     * mapNotNull.
     */
    private suspend fun summary(uid: String, since: com.google.firebase.Timestamp? = null): FriendSummary? {
        val doc = playerDoc(uid).get().await().takeIf { it.exists() } ?: return null
        return FriendSummary(
            uid, doc.getString("displayName").orEmpty(), doc.getString("avatar"), doc.getString("tag").orEmpty(),
            doc.getLong("soltazoXp") ?: 0L, since,
        )
    }

    /**
     * One read for the friends list and one more per friend.
     */
    suspend fun friends(): List<FriendSummary> =
        me().collection("friends").get().await().documents.mapNotNull { summary(it.id, it.getTimestamp("since")) }

    /** Incoming, then outgoing requests. */
    suspend fun friendRequests(): Pair<List<FriendRequest>, List<FriendRequest>> {
        val uid = uidNow()
        // Queries requests whose field equals the signed-in uid and summarises the uid in
        // otherField; ("to", "from") summarises each sender.
        suspend fun list(field: String, otherField: String) =
            db.collection("friendRequests").whereEqualTo(field, uid).get().await().documents.map {
                val from = it.getString("from").orEmpty()
                val to = it.getString("to").orEmpty()
                FriendRequest(it.id, from, to, it.getTimestamp("createdAt"), summary(if (otherField == "from") from else to))
            }
        return list("to", "from") to list("from", "to")
    }

    suspend fun addFriend(code: String): AddFriendStatus {
        val tag = SoltazoUtil.normalizeTag(code)
        // Rejects a malformed code before any network read.
        if (!SoltazoUtil.isValidTag(tag)) return AddFriendStatus.INVALID_CODE
        val me = ready()
        // Compares against the signed-in player's own tag, which ready() loads first.
        if (tag == me.tag) return AddFriendStatus.SELF
        // A missing tag document, or one without uid, gives NOT_FOUND.
        val other = db.document("tags/$tag").get().await().getString("uid") ?: return AddFriendStatus.NOT_FOUND
        if (me().collection("friends").document(other).get().await().exists()) return AddFriendStatus.ALREADY_FRIENDS
        // If the other player already asked (request id {other}_{me}), adding them accepts that
        // request instead of creating a crossing one.
        val reverse = db.document("friendRequests/${other}_${me.uid}")
        if (reverse.get().await().exists()) {
            befriend(me.uid, other, reverse.id)
            return AddFriendStatus.ACCEPTED
        }
        // The id {me}_{other} makes a repeat set overwrite the same request, refreshing createdAt,
        // rather than adding a second one.
        db.document("friendRequests/${me.uid}_$other")
            .set(mapOf("from" to me.uid, "to" to other, "createdAt" to FieldValue.serverTimestamp())).await()
        return AddFriendStatus.SENT
    }

    private suspend fun befriend(uid: String, other: String, requestId: String) {
        // The same server-timestamp field goes on both sides of the friendship.
        val since = mapOf("since" to FieldValue.serverTimestamp())
        // Both friend documents and the request's deletion commit together: all three happen or
        // none do.
        db.batch()
            .set(playerDoc(uid).collection("friends").document(other), since)
            .set(playerDoc(other).collection("friends").document(uid), since)
            .delete(db.document("friendRequests/$requestId"))
            .commit().await()
    }

    /** The request named [requestId] when [side] ("from" or "to") is the signed-in player. */
    private suspend fun request(requestId: String, side: String): DocumentSnapshot {
        val doc = db.document("friendRequests/$requestId").get().await()
        // A missing request and one where the signed-in uid is not on side both give NOT_FOUND.
        if (!doc.exists() || doc.getString(side) != uidNow()) {
            throw FirebaseFirestoreException("no such request", FirebaseFirestoreException.Code.NOT_FOUND)
        }
        return doc
    }

    suspend fun acceptFriend(requestId: String) {
        // Only the recipient can accept; the friendship is made with the request's sender, and !!
        // throws if from is missing.
        befriend(uidNow(), request(requestId, "to").getString("from")!!, requestId)
    }

    suspend fun declineFriend(requestId: String) {
        // Only the recipient can decline.
        request(requestId, "to").reference.delete().await()
    }

    suspend fun cancelFriendRequest(requestId: String) {
        // Only the sender can cancel.
        request(requestId, "from").reference.delete().await()
    }

    suspend fun removeFriend(uid: String) {
        val mine = uidNow()
        // Deletes both sides in one batch; a batch delete of a missing document doesn't fail, so
        // removing someone who isn't a friend is no error.
        db.batch()
            .delete(playerDoc(mine).collection("friends").document(uid))
            .delete(playerDoc(uid).collection("friends").document(mine))
            .commit().await()
    }

    /** Stores the signed-in player's card for this game. */
    internal suspend fun publishCard(card: Map<String, Any>) {
        // Replaces the whole card document for this game and stamps lastPlayed, overriding any
        // lastPlayed key in card.
        me().collection("cards").document(gameId).set(card + ("lastPlayed" to FieldValue.serverTimestamp())).await()
    }

    /** The cards of friends who share their activity, for the given games. */
    suspend fun friendActivity(gameIds: List<String>): List<FriendActivity> = friends().flatMap { friend ->
        if (playerDoc(friend.uid).get().await().getBoolean("shareActivity") != true) return@flatMap emptyList()
        // Friends without shareActivity true are skipped above; for the rest, each game without a
        // card document is left out.
        gameIds.mapNotNull { game ->
            val card = playerDoc(friend.uid).collection("cards").document(game).get().await().takeIf { it.exists() }
            // lastPlayed is moved out of fields into its own property.
            card?.let { FriendActivity(friend, game, it.getTimestamp("lastPlayed"), it.data.orEmpty() - "lastPlayed") }
        }
    }

    suspend fun achievements(): List<AchievementState> {
        // The player's achievement states, keyed by achievement id.
        val states = me().collection("achievements").get().await().documents.associateBy { it.id }
        // One entry per definition of this game; state documents with no definition are ignored.
        return db.collection("games/$gameId/achievements").get().await().documents.map {
            AchievementState(
                it.id, gameId, it.getString("title").orEmpty(), it.getString("description"), it.getLong("xp") ?: 0L,
                it.reward(), states[it.id]?.getTimestamp("unlockedAt"), states[it.id]?.getTimestamp("claimedAt"),
            )
        }
    }

    /** Claims an unlocked achievement once: its xp is added to the player and its reward granted. */
    suspend fun claimAchievement(id: String): ClaimedAchievement? {
        val state = me().collection("achievements").document(id)
        val definition = db.document("games/$gameId/achievements/$id")
        val claimed = db.runTransaction { tx ->
            val s = tx.get(state)
            val d = tx.get(definition)
            // Refuses when the definition is gone, the achievement isn't unlocked, or it was
            // already claimed; a retried transaction reads both again, so a concurrent claim's
            // claimedAt is seen.
            if (!d.exists() || s.getTimestamp("unlockedAt") == null || s.getTimestamp("claimedAt") != null) {
                return@runTransaction null
            }
            val xp = d.getLong("xp") ?: 0L
            tx.update(state, "claimedAt", FieldValue.serverTimestamp())
            // Adds the definition's xp atomically; a missing xp adds 0.
            tx.update(me(), "soltazoXp", FieldValue.increment(xp))
            ClaimedAchievement(xp, d.reward())
        }.await() ?: return null
        // Reloads so soltazoXp shows the increase, then grants the reward only after the commit.
        reloadPlayer()
        claimed.reward?.let(::grant)
        return claimed
    }

    suspend fun inbox(): List<InboxMessage> =
        me().collection("inbox").orderBy("createdAt", Query.Direction.DESCENDING).get().await().documents.map {
            InboxMessage(
                it.id, it.getString("title").orEmpty(), it.getString("body"), it.reward(), it.getTimestamp("createdAt"),
                it.getTimestamp("readAt"), it.getTimestamp("claimedAt"), it.data.orEmpty(),
            )
        }

    suspend fun markRead(id: String) {
        me().collection("inbox").document(id).update("readAt", FieldValue.serverTimestamp()).await()
    }

    /** Claims a message's reward once; null when it has none or was claimed. */
    suspend fun claimMessage(id: String): Reward? {
        val ref = me().collection("inbox").document(id)
        val reward = db.runTransaction { tx ->
            val m = tx.get(ref)
            val reward = m.reward()
            if (reward == null || m.getTimestamp("claimedAt") != null) return@runTransaction null
            // Claiming also marks the message read.
            tx.update(ref, mapOf("claimedAt" to FieldValue.serverTimestamp(), "readAt" to FieldValue.serverTimestamp()))
            reward
        }.await()
        // grant runs only after commit, with the returned reward.
        return reward?.also(::grant)
    }

    /** Broadcasts for this game or for every game. */
    suspend fun broadcasts(): List<Broadcast> {
        // Ids of this player's broadcastClaims documents, one per claimed broadcast.
        val claims = me().collection("broadcastClaims").get().await().documents.map { it.id }.toSet()
        // A broadcast with no gameId counts for every game; with gameId "a", broadcasts for "a"
        // and those with none are kept, those for "b" dropped.
        return db.collection("broadcasts").get().await().documents
            .filter { (it.getString("gameId") ?: gameId) == gameId }
            .map { Broadcast(it.id, it.getString("title").orEmpty(), it.getString("body"), it.reward(), it.id in claims, it.data.orEmpty()) }
    }

    suspend fun claimBroadcast(id: String): Reward? {
        val ref = db.document("broadcasts/$id")
        val claim = me().collection("broadcastClaims").document(id)
        val reward = db.runTransaction { tx ->
            val b = tx.get(ref)
            val reward = b.reward()
            // An existing claim document means already claimed and gives null; otherwise the claim
            // document is written in the same transaction.
            if (reward == null || tx.get(claim).exists()) return@runTransaction null
            tx.set(claim, mapOf("claimedAt" to FieldValue.serverTimestamp()))
            reward
        }.await()
        return reward?.also(::grant)
    }

    /** Redeems a promo code once per player. */
    suspend fun claimCode(code: String): ClaimCodeResult {
        val key = SoltazoUtil.normalizeCode(code)
        if (!SoltazoUtil.isValidCode(key)) return ClaimCodeResult.Refused("invalid-code")
        val ref = db.document("codes/$key")
        val claim = me().collection("codeClaims").document(key)
        val result = db.runTransaction { tx ->
            val c = tx.get(ref)
            val reward = c.reward()
            when {
                // Checked in order, so the first failing rule names the reason: an inactive code
                // the player already claimed reports "expired", not "already-claimed".
                !c.exists() || reward == null -> ClaimCodeResult.Refused("not-found")
                // A missing active field counts as active, and a missing gameId as valid for every
                // game.
                c.getBoolean("active") == false || (c.getString("gameId") ?: gameId) != gameId -> ClaimCodeResult.Refused("expired")
                tx.get(claim).exists() -> ClaimCodeResult.Refused("already-claimed")
                else -> ClaimCodeResult.Claimed(reward).also { tx.set(claim, mapOf("claimedAt" to FieldValue.serverTimestamp())) }
            }
        }.await()
        // The reward is granted only once the transaction has committed.
        if (result is ClaimCodeResult.Claimed) grant(result.reward)
        return result
    }

    /**
     * Hands the reward to the game as a grant_reward action whose payload holds reward.toMap();
     * with no handler for that type it goes nowhere.
     */
    private fun grant(reward: Reward) = actions.dispatch(SoltazoAction("grant_reward", mapOf("reward" to reward.toMap())))

    fun on(type: String, handler: (SoltazoAction) -> Unit) = actions.on(type, handler)

    /** Hands a hub action message (`{kind:'action', type, payload}`) to the game's handlers. */
    fun handleHubMessage(json: String) {
        // Malformed JSON is dropped silently.
        val message = try { JSONObject(json) } catch (e: Exception) { return }
        // Messages of any other kind are ignored.
        if (message.optString("kind") != "action") return
        // The payload becomes plain maps and lists first; when parseHubAction returns null nothing
        // is dispatched.
        SoltazoUtil.parseHubAction(message.opt("type"), plain(message.opt("payload")))?.let(actions::dispatch)
    }

    fun setBeforeAccountDeletion(hook: suspend (String) -> Unit) {
        beforeAccountDeletion = hook
    }

    /** Ends the session after the account was deleted. */
    internal fun cleared() {
        // Only the published player is reset; deleteAccount has already deleted the Auth user.
        current.value = null
    }

    fun log(message: String, e: Throwable? = null) {
        Log.w("SoltazoId", message, e)
    }

    /**
     * Converts org.json values recursively: {"a":[1,null]} becomes a map from "a" to a list of 1
     * and null.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.opt(it)) }
        is JSONArray -> List(value.length()) { plain(value.opt(it)) }
        // JSONObject.NULL, org.json's null marker, becomes a Kotlin null.
        JSONObject.NULL -> null
        else -> value
    }
}

/** The game's action handlers by type. */
class SoltazoActions internal constructor() {
    /**
     * Handlers per type; each list is copy-on-write, so dispatch iterates a snapshot even if a
     * handler is added meanwhile.
     */
    private val handlers = java.util.concurrent.ConcurrentHashMap<String, MutableList<(SoltazoAction) -> Unit>>()

    /**
     * False both for an unknown type and for an empty list.
     */
    fun has(type: String): Boolean = !handlers[type].isNullOrEmpty()

    /**
     * Types with at least one handler, sorted alphabetically.
     */
    fun supported(): List<String> = handlers.keys.filter(::has).sorted()

    internal fun on(type: String, handler: (SoltazoAction) -> Unit) {
        // Handlers accumulate in registration order; registering one twice makes it run twice.
        handlers.getOrPut(type) { java.util.concurrent.CopyOnWriteArrayList() } += handler
    }

    internal fun dispatch(action: SoltazoAction) {
        // Runs each handler on the caller's thread in order; an unknown type does nothing, and a
        // throwing handler stops the ones after it and reaches the caller.
        handlers[action.type]?.forEach { it(action) }
    }
}
