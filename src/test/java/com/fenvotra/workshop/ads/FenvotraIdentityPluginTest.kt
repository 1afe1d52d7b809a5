/*
 * Tests FenvotraIdentityPlugin through its Godot-facing calls: configure brings the kit up,
 * publishCard writes the player's card, and matchRequest takes a JSON request and answers on the
 * match_reply signal. setUp resets the kit and records every signal name with its first argument.
 * ask numbers each request with a serial and checks the last reply carries it, so a reply to an
 * older request fails the test. Store contents are checked directly through the shared db helpers.
 */
package com.fenvotra.workshop.ads

import android.app.Activity
import co.soltazo.id.AddFriendStatus
import co.soltazo.id.AgeBand
import co.soltazo.id.SoltazoIdKit
import co.soltazo.id.db
import co.soltazo.id.deleteAccount
import co.soltazo.id.idle
import co.soltazo.id.on
import co.soltazo.id.resetKit
import com.google.firebase.firestore.FieldValue
import org.godotengine.godot.Godot
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FenvotraIdentityPluginTest {
    private val signals = mutableListOf<Pair<String, Any?>>()
    private lateinit var plugin: FenvotraIdentityPlugin
    private var serial = 0

    @Before
    fun setUp() {
        resetKit()
        val godot = Godot(Robolectric.buildActivity(Activity::class.java).setup().get())
        godot.signalListener = { _, name, args -> signals += name to args.firstOrNull() }
        plugin = FenvotraIdentityPlugin(godot)
        // configure is expected to succeed; idle lets the kit finish starting so uid() has a
        // player.
        assertTrue(plugin.configure("key", "app", "proj", ""))
        idle()
    }

    private fun sent(name: String) = signals.filter { it.first == name }.map { it.second }
    private fun uid() = SoltazoIdKit.instance!!.id.player.value!!.uid
    private fun card() = db().document("players/${uid()}/cards/fenvotra").get().result.data
    private fun duels() = db().collection("fenvotraDuels").get().result.documents

    private fun ask(op: String, vararg fields: Pair<String, Any>, uid: String = uid()): JSONObject {
        // uid defaults to the signed-in player; passing another uid lets a test check that
        // requests for someone else fail.
        val q = JSONObject().put("serial", ++serial).put("op", op).put("uid", uid)
        fields.forEach { (k, v) -> q.put(k, v) }
        plugin.matchRequest(q.toString())
        idle()
        return JSONObject(sent("match_reply").last() as String).also { assertEquals(serial, it.getInt("serial")) }
    }

    /**
     * A send to friend f1 with pressure 2 and boards 4, 5 and 6, the match each duel test starts
     * from.
     */
    private fun send() = ask("send", "friend" to "f1", "pressure" to 2, "boards" to JSONArray(listOf(4, 5, 6)))

    @Test
    fun configureBringsKitUpOnceAndReportsGuest() {
        // A second configure with the same values must change nothing: a single player_changed is
        // sent, and it reports a guest with the current user's uid.
        plugin.configure("key", "app", "proj", "")
        idle()
        val player = JSONObject(sent("player_changed").single() as String)
        assertEquals(SoltazoIdKit.instance!!.id.auth.currentUser!!.uid, player.getString("uid"))
        assertTrue(player.getBoolean("guest"))
    }

    @Test
    fun publishedCardIsReadByFriend() {
        // Signs in with token-a to create the reader, then signs out to a new guest who turns on
        // activity sharing and sends the reader a friend request.
        val reader = on { signInWithGoogle("token-a"); ready() }
        on { signOut(); idTask(); setShareActivity(true) }
        assertEquals(AddFriendStatus.SENT, on { addFriend(reader.tag) })
        // The guest publishes level 3, chapter 2; after signing back in as the reader and
        // accepting, friendActivity for this game returns that card with the numbers as Long
        // values.
        plugin.publishCard(3, 2)
        idle()
        val writer = uid()
        on { signOut(); signInWithGoogle("token-a") }
        assertEquals(AddFriendStatus.ACCEPTED, on { addFriend(db().document("players/$writer").get().result.getString("tag")!!) })
        val seen = on { friendActivity(listOf("fenvotra")) }.single()
        assertEquals(writer, seen.friend.uid)
        assertEquals(mapOf("level" to 3L, "chapter" to 2L), seen.fields)
    }

    @Test
    fun cardIsPublishedOncePerPlayerAndCard() {
        plugin.publishCard(3, 2)
        idle()
        assertEquals(3L, card()!!["level"])
        // After the card is deleted, publishing the same level and chapter writes nothing, so
        // unchanged values are not sent again.
        db().document("players/${uid()}/cards/fenvotra").delete()
        plugin.publishCard(3, 2)
        idle()
        assertEquals(null, card())
        // A changed level is written again.
        plugin.publishCard(4, 2)
        idle()
        assertEquals(4L, card()!!["level"])
        // The guest after sign-out is a different player, so card() reads a new uid and still
        // finds level 4: the last values are published for that player too.
        on { signOut(); idTask() }
        idle()
        assertEquals(4L, card()!!["level"])
    }

    @Test
    fun matchRequestRepliesOnceAndEraseRunsBeforeDeletion() {
        // An adult may send; exactly one reply and one duel document follow, and deleteAccount
        // returning deleted also removes the duel.
        on { setAgeBand(AgeBand.ADULT) }
        assertFalse(send().has("failed"))
        assertEquals(1, sent("match_reply").size)
        assertEquals(1, duels().size)
        assertEquals("deleted", on { deleteAccount(this) })
        assertEquals(0, duels().size)
    }

    @Test
    fun matchesAreGatedByAgeBandFeatureAndOwner() {
        // With the default age band the friends request is gated; a teen with the friends feature
        // off in registry/config is gated too, and deleting the config opens it with an empty
        // list.
        assertTrue(ask("friends").getBoolean("gate"))
        on { setAgeBand(AgeBand.TEEN) }
        db().document("registry/config").set(mapOf("features" to mapOf("friends" to false)))
        assertTrue(ask("friends").getBoolean("gate"))
        db().document("registry/config").delete()
        assertEquals(0, ask("friends").getJSONArray("friends").length())
        // A uid other than the signed-in player's fails rather than being gated.
        assertTrue(ask("friends", uid = "someone-else").getBoolean("failed"))
    }

    @Test
    fun gatedFinishIsQueuedAndFlushedByList() {
        on { setAgeBand(AgeBand.ADULT) }
        send()
        val id = duels().single().id
        ask("accepted", "id" to id)
        ask("start", "id" to id, "index" to 0)
        // Under UNKNOWN the finish is gated: the stored a array keeps its 0 until a later list,
        // made as an adult, writes the queued 5230 ms.
        on { setAgeBand(AgeBand.UNKNOWN) }
        assertTrue(ask("finish", "id" to id, "index" to 0, "ms" to 5230).getBoolean("gate"))
        assertEquals(listOf(0L), duels().single().get("a"))
        on { setAgeBand(AgeBand.ADULT) }
        val row = ask("list").getJSONArray("matches").getJSONObject(0)
        assertEquals("[5230]", row.getJSONArray("a").toString())
    }

    @Test
    fun finishQueuedForDeclinedMatchIsDroppedByList() {
        on { setAgeBand(AgeBand.ADULT) }
        send()
        val id = duels().single().id
        on { setAgeBand(AgeBand.UNKNOWN) }
        ask("finish", "id" to id, "index" to 0, "ms" to 5230)
        on { setAgeBand(AgeBand.ADULT) }
        // Declining after the finish was queued makes list drop that finish; the match itself is
        // still listed once.
        ask("declined", "id" to id)
        assertEquals(1, ask("list").getJSONArray("matches").length())
    }

    @Test
    fun hintRewardReachesGodot() {
        // Claiming an inbox message whose reward type is hints sends its amount of 3 on
        // hint_reward.
        db().document("players/${uid()}/inbox/m1").set(mapOf("title" to "Gift", "reward" to mapOf("type" to "hints", "amount" to 3), "createdAt" to FieldValue.serverTimestamp()))
        on { claimMessage("m1") }
        assertEquals(listOf<Any?>(3), sent("hint_reward"))
    }

    @Test
    fun hintAmountIsClampedAndMissingAmountSendsNothing() {
        // Code lookups ignore case here; 45.7 hints arrive as 30, and a hints reward with no
        // amount sends no signal at all.
        db().document("codes/HINT45").set(mapOf("reward" to mapOf("type" to "hints", "amount" to 45.7)))
        db().document("codes/HINTNONE").set(mapOf("reward" to mapOf("type" to "hints")))
        on { claimCode("hint45"); claimCode("hintnone") }
        assertEquals(listOf<Any?>(30), sent("hint_reward"))
    }
}
