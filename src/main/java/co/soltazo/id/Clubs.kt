/*
 * Reads the clubs that the database holds for the hub (clubs/{id}, their members/{uid}, each
 * player's memberships under players/{uid}/clubs/{clubId}, alliances/{id}), and deletes an
 * account with its data.
 */
package co.soltazo.id

import com.google.firebase.firestore.FieldPath
import kotlinx.coroutines.tasks.await

/** The player's club in [gameId], with the player's role, or null. */
suspend fun myClub(id: SoltazoId, gameId: String): MyClub? {
    val membership = id.playerDoc(id.ready().uid).collection("clubs").whereEqualTo("gameId", gameId)
        .limit(1).get().await().documents.firstOrNull() ?: return null
    return club(id, membership.id)?.let { MyClub(it, clubRole(membership.getString("role"))) }
}

suspend fun myClubs(id: SoltazoId): List<Club> =
    id.playerDoc(id.ready().uid).collection("clubs").get().await().documents.mapNotNull { club(id, it.id) }

suspend fun club(id: SoltazoId, clubId: String): Club? =
    id.db.document("clubs/$clubId").get().await().takeIf { it.exists() }?.club()

suspend fun clubMembers(id: SoltazoId, clubId: String): List<ClubMember> =
    id.db.collection("clubs/$clubId/members").get().await().documents.map {
        ClubMember(
            it.id, clubRole(it.getString("role")), it.getTimestamp("joinedAt"), it.getString("displayName").orEmpty(),
            it.getString("tag").orEmpty(), it.getString("avatar"),
        )
    }

suspend fun alliances(id: SoltazoId, clubId: String): List<Alliance> =
    id.db.collection("alliances").whereArrayContains("clubs", clubId).get().await().documents.map {
        Alliance(
            it.id, it.strings("clubs"), it.strings("gameIds"), it.getString("from").orEmpty(), it.getString("to").orEmpty(),
            it.getBoolean("active") == true, it.getTimestamp("createdAt"),
        )
    }

/**
 * Runs the before-deletion hook for the signed-in uid, removes the player's data (friendships on
 * both sides, requests, memberships, tag, subcollections, the player) and the Auth user.
 */
suspend fun deleteAccount(id: SoltazoId): String {
    val user = checkNotNull(id.auth.currentUser) { "not signed in" }
    val uid = user.uid
    id.beforeAccountDeletion?.invoke(uid)
    val db = id.db
    val me = id.playerDoc(uid)
    val batch = db.batch()
    for (sub in listOf("friends", "clubs", "achievements", "inbox", "broadcastClaims", "codeClaims", "cards")) {
        for (doc in me.collection(sub).get().await().documents) {
            if (sub == "friends") batch.delete(id.playerDoc(doc.id).collection("friends").document(uid))
            if (sub == "clubs") batch.delete(db.document("clubs/${doc.id}/members/$uid"))
            batch.delete(doc.reference)
        }
    }
    for (side in listOf("from", "to")) {
        db.collection("friendRequests").whereEqualTo(side, uid).get().await().documents.forEach { batch.delete(it.reference) }
    }
    me.get().await().getString("tag")?.let { batch.delete(db.document("tags/$it")) }
    batch.delete(me)
    batch.commit().await()
    user.delete().await()
    id.cleared()
    return "deleted"
}
