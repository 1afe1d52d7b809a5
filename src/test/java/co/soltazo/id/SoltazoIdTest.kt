/*
 * Holds the Robolectric helpers other test files import (idle, db, resetKit, kit, on), plus tests
 * of friend adding and achievement claiming against the Firebase app named soltazo-id. Tests call
 * resetKit first, then kit() to create the process-wide instance, then run suspending SoltazoId
 * calls through on, which blocks until each returns.
 */
package co.soltazo.id

import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * Runs the tasks queued on the main looper, so posted work has finished before a test asserts.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Firestore of the app named soltazo-id, the same app resetKit signs out and clears.
 */
fun db(): FirebaseFirestore = FirebaseFirestore.getInstance(FirebaseApp.getInstance("soltazo-id"))

/** Drops the process-wide kit, signs out and empties the in-memory store, so each test starts fresh. */
fun resetKit() {
    // Cancelling the old scope first stops its coroutines from running on into the next test.
    SoltazoIdKit.instance?.scope?.cancel()
    // With instance set to null by reflection, SoltazoIdKit.instance stays null until the next
    // init.
    SoltazoIdKit::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    // If the named app was never created there is no user to sign out and no store to clear.
    val app = FirebaseApp.getApps(RuntimeEnvironment.getApplication()).firstOrNull { it.name == "soltazo-id" } ?: return
    FirebaseAuth.getInstance(app).signOut()
    (FirebaseFirestore::class.java.getDeclaredField("documents").apply { isAccessible = true }.get(db()) as MutableMap<*, *>).clear()
}

/**
 * init is expected to return non-null for this config; idle lets its posted start-up work finish
 * before the kit is used.
 */
fun kit(): SoltazoIdKit =
    SoltazoIdKit.init(RuntimeEnvironment.getApplication(), SoltazoIdKit.Config("key", "app", "proj"), "fenvotra")!!.also { idle() }

/**
 * runBlocking lets a test await one suspending call on the current kit's SoltazoId and use its
 * result directly.
 */
fun <T> on(block: suspend SoltazoId.() -> T): T = runBlocking { SoltazoIdKit.instance!!.id.block() }

@RunWith(RobolectricTestRunner::class)
class SoltazoIdTest {
    @Before fun setUp() = resetKit()

    @Test
    fun addFriendAnswersEachStatus() {
        // kit() already leaves a loaded player, so its uid and tag are known before any request.
        val me = kit().id.player.value!!
        db().document("tags/OTHER234").set(mapOf("uid" to "other"))
        db().document("tags/ASKER234").set(mapOf("uid" to "asker"))
        db().document("friendRequests/asker_${me.uid}").set(mapOf("from" to "asker", "to" to me.uid))
        // Expected order: a malformed code, an unknown tag, the caller's own tag in lowercase, a
        // new tag written with a hyphen and lowercase (request stored as me_other), then the
        // asker's tag, whose pending request to me becomes a friendship, and a repeat that finds
        // it.
        assertEquals(AddFriendStatus.INVALID_CODE, on { addFriend("ab-1") })
        assertEquals(AddFriendStatus.NOT_FOUND, on { addFriend("nobody23") })
        assertEquals(AddFriendStatus.SELF, on { addFriend(me.tag.lowercase()) })
        assertEquals(AddFriendStatus.SENT, on { addFriend("other-234") })
        assertEquals(true, db().document("friendRequests/${me.uid}_other").get().result.exists())
        assertEquals(AddFriendStatus.ACCEPTED, on { addFriend("ASKER234") })
        assertEquals(AddFriendStatus.ALREADY_FRIENDS, on { addFriend("ASKER234") })
        assertEquals(true, db().document("players/asker/friends/${me.uid}").get().result.exists())
    }

    @Test
    fun achievementClaimGrantsOnce() {
        val kit = kit()
        val uid = kit.id.player.value!!.uid
        val grants = mutableListOf<Any?>()
        // Records the reward payload of each grant_reward event so the test can check it fires
        // once.
        kit.id.on("grant_reward") { grants += it.payload["reward"] }
        db().document("games/fenvotra/achievements/a1").set(mapOf("title" to "First", "xp" to 10, "reward" to mapOf("type" to "coins", "amount" to 5)))
        db().document("players/$uid/achievements/a1").set(mapOf("unlockedAt" to Timestamp(Date())))
        // The first claim returns the xp and reward; the second returns null, and grants holds a
        // single entry whose amount is read back as the Long 5L.
        assertEquals(ClaimedAchievement(10, Reward("coins", 5)), on { claimAchievement("a1") })
        assertNull(on { claimAchievement("a1") })
        assertEquals(listOf(mapOf("type" to "coins", "amount" to 5L)), grants)
        // The 10 xp is applied to the cached player, not only to the store.
        assertEquals(10L, kit.id.player.value!!.soltazoXp)
    }
}
