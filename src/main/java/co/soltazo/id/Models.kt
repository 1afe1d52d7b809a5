/*
 * The kit's data models as the hub bridge, the drawer and the plug-ins read them, built from the
 * Firestore documents of the soltazo-id app.
 */
package co.soltazo.id

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot

data class Player(
    val uid: String,
    val isGuest: Boolean,
    val displayName: String,
    val avatar: String?,
    val tag: String,
    val soltazoXp: Long,
    val shareActivity: Boolean,
)

data class FriendSummary(
    val uid: String,
    val displayName: String,
    val avatar: String?,
    val tag: String,
    val soltazoXp: Long,
    val since: Timestamp?,
)

/**
 * The id is "{from}_{to}", and other summarises the player on the far side, null when that
 * player's document is missing.
 */
data class FriendRequest(
    val id: String,
    val from: String,
    val to: String,
    val createdAt: Timestamp?,
    val other: FriendSummary?,
)

data class FriendActivity(
    val friend: FriendSummary,
    val gameId: String,
    val lastPlayed: Timestamp?,
    val fields: Map<String, Any?>,
)

/**
 * rewardTypes is null when the game document holds no list there, which acceptsReward treats as
 * accepting every type; raw keeps the whole document.
 */
data class GameConfig(
    val id: String,
    val name: String,
    val active: Boolean,
    val rewardTypes: List<String>?,
    val raw: Map<String, Any?>,
)

/**
 * wire is the string stored in the player document's ageBand field.
 */
enum class AgeBand(val wire: String) {
    CHILD("child"), TEEN("teen"), ADULT("adult"), UNKNOWN("unknown");

    companion object {
        /**
         * Null or any unlisted string maps to UNKNOWN; for example "senior" gives UNKNOWN.
         */
        fun fromWire(wire: String?): AgeBand = entries.firstOrNull { it.wire == wire } ?: UNKNOWN
    }
}

/**
 * addFriend's results; it checks in this order: code format, own tag, tag lookup, existing
 * friendship, then a reverse request (ACCEPTED) before sending one (SENT).
 */
enum class AddFriendStatus { ACCEPTED, SENT, ALREADY_FRIENDS, INVALID_CODE, NOT_FOUND, SELF }

sealed class SignInResult {
    data class Success(val player: Player) : SignInResult()
    /** The Google account already belongs to another player; [idToken] signs in to it. */
    data class Conflict(val idToken: String) : SignInResult()
}

sealed class ClaimCodeResult {
    data class Claimed(val reward: Reward) : ClaimCodeResult()
    /**
     * reason is one of "invalid-code", "not-found", "expired" or "already-claimed", as claimCode
     * sets it.
     */
    data class Refused(val reason: String) : ClaimCodeResult()
}

/**
 * unlockedAt and claimedAt come from the player's own achievement document and are both null when
 * the player has none; claimAchievement only pays when unlockedAt is set and claimedAt is not.
 */
data class AchievementState(
    val id: String,
    val gameId: String,
    val title: String,
    val description: String?,
    val xp: Long,
    val reward: Reward?,
    val unlockedAt: Timestamp?,
    val claimedAt: Timestamp?,
)

data class ClaimedAchievement(val xp: Long, val reward: Reward?)

data class InboxMessage(
    val id: String,
    val title: String,
    val body: String?,
    val reward: Reward?,
    val createdAt: Timestamp?,
    val readAt: Timestamp?,
    val claimedAt: Timestamp?,
    val raw: Map<String, Any?>,
)

/**
 * claimed is true when the player holds a broadcastClaims document with this broadcast's id.
 */
data class Broadcast(
    val id: String,
    val title: String,
    val body: String?,
    val reward: Reward?,
    val claimed: Boolean,
    val raw: Map<String, Any?>,
)

enum class ClubRole(val wire: String) { LEADER("leader"), OFFICER("officer"), MEMBER("member") }

enum class JoinPolicy(val wire: String) { OPEN("open"), REQUEST("request"), CLOSED("closed") }

data class Club(
    val id: String,
    val gameId: String,
    val name: String,
    val description: String?,
    val badge: String?,
    val joinPolicy: JoinPolicy,
    val allianceRequests: Boolean,
    val leaderUid: String,
    val memberCount: Long,
    val maxMembers: Long,
    val pendingAlliances: Long,
)

data class ClubMember(
    val uid: String,
    val role: ClubRole,
    val joinedAt: Timestamp?,
    val displayName: String,
    val tag: String,
    val avatar: String?,
)

data class Alliance(
    val id: String,
    val clubs: List<String>,
    val gameIds: List<String>,
    val from: String,
    val to: String,
    val active: Boolean,
    val createdAt: Timestamp?,
)

/** A club the player belongs to, with the player's role in it. */
data class MyClub(val club: Club, val role: ClubRole)

/** An action for the game: a type and its payload. */
data class SoltazoAction(val type: String, val payload: Map<String, Any>)

/**
 * Passes the reward field to Reward.fromMap only when it is a map, and null when it is missing or
 * of another type.
 */
internal fun DocumentSnapshot.reward(): Reward? = Reward.fromMap(get("reward") as? Map<*, *>)

/**
 * A non-list field gives an empty list; each element is turned to text, so [1, null, "a"] becomes
 * ["1", "null", "a"].
 */
internal fun DocumentSnapshot.strings(field: String): List<String> =
    (get(field) as? List<*>)?.map { it.toString() } ?: emptyList()

/**
 * The name falls back to the document id, and active is true only for a stored true.
 */
internal fun DocumentSnapshot.gameConfig() = GameConfig(
    id, getString("name") ?: id, getBoolean("active") == true,
    (get("rewardTypes") as? List<*>)?.map { it.toString() }, data.orEmpty(),
)

/**
 * An unknown or missing joinPolicy falls back to OPEN, and missing counts and limits read as 0.
 */
internal fun DocumentSnapshot.club() = Club(
    id, getString("gameId").orEmpty(), getString("name").orEmpty(), getString("description"),
    getString("badge"),
    JoinPolicy.entries.firstOrNull { it.wire == getString("joinPolicy") } ?: JoinPolicy.OPEN,
    getBoolean("allianceRequests") == true, getString("leaderUid").orEmpty(),
    getLong("memberCount") ?: 0L, getLong("maxMembers") ?: 0L, getLong("pendingAlliances") ?: 0L,
)

/**
 * A null or unlisted role, such as "admin", reads as MEMBER.
 */
internal fun clubRole(wire: String?) = ClubRole.entries.firstOrNull { it.wire == wire } ?: ClubRole.MEMBER
