/*
 * Manages asynchronous head-to-head matches stored as Firestore documents, plus a local
 * SharedPreferences queue of finish times. run dispatches a JSON request by its "op" field and
 * returns a JSON reply. A finish time is first written locally under a "uid:matchId:index" key,
 * then sent by flush through submit in a transaction. Owner checks run before and after each
 * suspension point, so a sign-out or player switch mid-call throws instead of continuing. erase
 * deletes every match containing the player, 30 at a time, then clears the queue.
 */
package com.fenvotra.workshop.ads

import android.content.SharedPreferences
import co.soltazo.id.AgeBand
import co.soltazo.id.SoltazoId
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Asynchronous versus matches, one document per match in the fenvotraDuels
 * collection of the soltazo-id Firebase app.
 */
class PrintMatches(
    private val id: SoltazoId,
    private val prefs: SharedPreferences,
) {

    private val matches = FirebaseFirestore
        .getInstance(FirebaseApp.getInstance("soltazo-id"))
        .collection("fenvotraDuels")
    /** Both the current player and the signed-in auth user must be [uid]. */
    private fun checkOwner(uid: String) {
        // Each check throws IllegalStateException on mismatch, and a null player or auth user
        // fails too.
        check(id.player.value?.uid == uid)
        check(id.auth.currentUser?.uid == uid)
    }

    /**
     * Ordering by document ID lets run's "after" cursor be a plain ID string. Send's
     * descending-stamp IDs make the newest matches come first.
     */
    private fun page(uid: String) = matches
        .whereArrayContains("pair", uid)
        .orderBy(FieldPath.documentId())
        .limit(30)

    /**
     * Re-queries the first page from the server after each commit instead of paging with a cursor,
     * because deleted documents drop out of the result; the loop ends when a page comes back
     * empty.
     */
    suspend fun erase(uid: String) {
        checkOwner(uid)
        var docs = page(uid).get(Source.SERVER).await().documents
        while (docs.isNotEmpty()) {
            val batch = matches.firestore.batch()
            for (doc in docs) batch.delete(doc.reference)
            checkOwner(uid)
            batch.commit().await()
            checkOwner(uid)
            docs = page(uid).get(Source.SERVER).await().documents
        }
        // Drop this player's queued finish times as well.
        val edit = prefs.edit()
        // The trailing colon keeps uid "ab" from matching keys of uid "abc".
        prefs.all.keys.filter { it.startsWith("$uid:") }.forEach(edit::remove)
        edit.commit()
    }

    suspend fun run(q: JSONObject): JSONObject {
        val uid = q.getString("uid")
        checkOwner(uid)
        // A finish time is stored locally before any network call.
        if (q.getString("op") == "finish") {
            // For uid "u1", id "m7", index 2 and ms 5230, this stores 5230 under "u1:m7:2". It is
            // queued even when the gate below returns early.
            val key = "$uid:${q.getString("id")}:${q.getInt("index")}"
            check(prefs.edit().putInt(key, q.getInt("ms")).commit())
        }

        // Requires the "friends" feature and an adult or teen age band.
        if (!id.isEnabled("friends") || id.getAgeBand() !in setOf(AgeBand.ADULT, AgeBand.TEEN)) {
            // A gated request still leaves any finish time queued for a later flush.
            return JSONObject().put("gate", true)
        }
        checkOwner(uid)

        val out = JSONObject()
        when (val op = q.getString("op")) {
            "friends", "list" -> {
                val friends = id.friends()
                checkOwner(uid)
                out.put("friends", JSONArray(friends.map {
                    mapOf(
                        "uid" to it.uid,
                        "name" to it.displayName.ifBlank { it.tag },
                        "tag" to it.tag,
                    )
                }))
                if (op == "list") {
                    // Submit queued finish times before listing.
                    flush(uid)
                    val after = q.optString("after")
                    val query = page(uid)
                    // An empty "after" reads the first page; otherwise it resumes after that
                    // document ID. "created" is removed from each row before it is returned.
                    val rows = (if (after.isEmpty()) query else query.startAfter(after))
                        .get(Source.SERVER).await().documents.map { doc ->
                            JSONObject(doc.data!!).put("id", doc.id).apply { remove("created") }
                        }
                    out.put("matches", JSONArray(rows))
                }
            }
            "send" -> {
                // A descending time prefix makes newer matches sort first.
                val stamp = "${9_999_999_999_999L - System.currentTimeMillis()}-${UUID.randomUUID()}"
                // The sender is always first in "pair", so side() gives the sender "a". "boards"
                // takes the first three entries and throws if fewer exist.
                val doc = mapOf(
                    "pair" to listOf(uid, q.getString("friend")),
                    "state" to "pending",
                    "created" to FieldValue.serverTimestamp(),
                    "pressure" to q.getInt("pressure"),
                    "rev" to 1,
                    "boards" to (0..2).map { q.getJSONArray("boards").getInt(it) },
                    "a" to emptyList<Long>(),
                    "b" to emptyList<Long>(),
                )
                matches.firestore.runTransaction { tx ->
                    checkOwner(uid)
                    // The overwrite happens inside a transaction so that checkOwner runs again on
                    // each attempt.
                    tx.set(matches.document(stamp), doc)
                    true
                }.await()
            }
            else -> {
                val matchId = q.getString("id")
                if (op == "finish") {
                    // Unlike a full drain, this path rethrows any failure, permission denial
                    // included.
                    flush(uid, matchId)
                } else {
                    matches.firestore.runTransaction { tx ->
                        checkOwner(uid)
                        val ref = matches.document(matchId)
                        val s = tx.get(ref)
                        when (op) {
                            "start" -> {
                                val side = side(s, uid)
                                @Suppress("UNCHECKED_CAST")
                                val mine = s.get(side) as List<Long>
                                // Board index may start only when exactly index boards exist and
                                // the last one is not still 0. Example: [5230] with index 1
                                // becomes [5230, 0].
                                check(mine.size == q.getInt("index") && mine.lastOrNull() != 0L)
                                tx.update(ref, side, mine + 0L)
                            }
                            "accepted", "declined", "cancelled" -> {
                                // Only a pending match can move to accepted, declined or
                                // cancelled.
                                check(s.getString("state") == "pending")
                                tx.update(ref, "state", op)
                            }
                            else -> error("Unknown action")
                        }
                        true
                    }.await()
                }
            }
        }
        // Confirms the owner again after the last await, before the reply is returned.
        checkOwner(uid)
        return out
    }

    /** Which side ("a" or "b") [uid] plays in an accepted match. */
    private fun side(doc: DocumentSnapshot, uid: String): String {
        @Suppress("UNCHECKED_CAST")
        val pair = doc.get("pair") as List<String>
        // Also enforces that only accepted matches take starts or finish times.
        check(uid in pair && doc.getString("state") == "accepted")
        return if (pair.first() == uid) "a" else "b"
    }

    private suspend fun flush(uid: String, only: String? = null) {
        for ((key, value) in prefs.all) {
            // Keys for other players and non-Int values are left alone.
            if (!key.startsWith("$uid:") || value !is Int) continue
            val parts = key.split(':')
            val matchId = parts[1]
            val index = parts[2]
            if (only != null && only != matchId) continue
            try {
                submit(uid, matchId, index.toInt(), value)
                // Removed only after the transaction succeeds. A no-op submit still removes the
                // key.
                prefs.edit().remove(key).commit()
            } catch (e: FirebaseFirestoreException) {
                // When draining all rows, a denied row is kept and skipped.
                if (only != null || e.code != FirebaseFirestoreException.Code.PERMISSION_DENIED) throw e
            }
        }
    }

    /** Replaces this side's pending 0 for board [index] with [value]. */
    private suspend fun submit(uid: String, matchId: String, index: Int, value: Int) {
        matches.firestore.runTransaction { tx ->
            checkOwner(uid)
            val ref = matches.document(matchId)
            val s = tx.get(ref)
            // A match that was deleted or is no longer accepted can never take the time: nothing
            // changes, and flush drops the key.
            if (s.getString("state") != "accepted") return@runTransaction true
            val side = side(s, uid)
            @Suppress("UNCHECKED_CAST")
            val mine = s.get(side) as List<Long>
            // Example: index 1, [5230, 0] and value 4800 give [5230, 4800]. If the board was never
            // started, or already has a time, nothing changes.
            if (mine.size == index + 1 && mine.last() == 0L) {
                tx.update(ref, side, mine.dropLast(1) + value)
            }
            true
        }.await()
    }
}
