/*
 * Drives the player drawer with the Compose test rule in a ComponentActivity, opened through
 * FenvotraIdentityPlugin.openHub or, in the last test, by a PlayerDrawerHost set directly. start
 * builds a new kit via configure, switches to a new guest, makes it adult, writes any seed and
 * reloads the player so the drawer shows the seeded data. Tests tap by visible text, then check
 * the screen, the store and the Godot signal names the plug-in emits.
 */
package com.fenvotra.workshop.ads

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import co.soltazo.id.SoltazoIdKit
import co.soltazo.id.compose.DrawerPage
import co.soltazo.id.compose.LocalOpenPlayerDrawer
import co.soltazo.id.compose.PlayerDrawerHost
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintDrawerTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val signals = mutableListOf<String>()
    private lateinit var activity: ComponentActivity
    private lateinit var plugin: FenvotraIdentityPlugin
    private lateinit var kit: SoltazoIdKit
    private lateinit var me: String
    /**
     * Looked up on each use, so it always reads the app of the kit made in start.
     */
    private val db get() = FirebaseFirestore.getInstance(FirebaseApp.getInstance("soltazo-id"))

    /** A fresh kit through the plug-in and a fresh adult guest; [seed] is written, then the player reloaded. */
    private fun start(seed: FirebaseFirestore.() -> Unit = {}) {
        // Only instance is cleared, unlike resetKit; the signOut below is what gives each test its
        // own player.
        SoltazoIdKit::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        plugin = FenvotraIdentityPlugin(Godot(activity).apply { signalListener = { _, name, _ -> signals += name } })
        assertTrue(plugin.configure("k", "a", "p", ""))
        kit = SoltazoIdKit.instance!!
        // signOut then idTask yields a new guest whose uid is kept in me for document paths.
        runBlocking { kit.id.signOut(); me = kit.id.idTask().uid }
        // The base level size of 100 and the adult age band are written before seed, so a seed can
        // override either.
        db.document("registry/config").set(mapOf("soltazoLevelXp" to 100))
        db.document("players/$me").update("ageBand", "adult")
        db.seed()
        // Reloading makes the cached player reflect the seeded documents before the drawer opens.
        runBlocking { kit.id.reloadPlayer() }
    }

    private fun open(friends: Boolean = false) {
        // Opens with reduceMotion true and dark false.
        plugin.openHub(friends, true, false)
        ui.waitForIdle()
    }

    private fun tap(text: String) {
        ui.onNodeWithText(text).performClick()
        ui.waitForIdle()
    }

    private fun doc(path: String) = db.document(path).get().result

    @Test
    fun openHubShowsFriendsTapsAndSendsInvitationsAfterClose() {
        start()
        open(friends = true)
        ui.onNodeWithText("Friends").assertExists()
        tap("Invitations")
        ui.onNodeWithText("Invitations").assertDoesNotExist()
        // Tapping Invitations closes the drawer, and apart from player_changed the signals are
        // exactly drawer_tap then invitations.
        assertEquals(listOf("drawer_tap", "invitations"), signals.filter { it != "player_changed" })
    }

    @Test
    fun profileShowsLevelFromRegistryAndPagesByFlags() {
        start {
            document("registry/config").set(mapOf("soltazoLevelXp" to 50, "features" to mapOf("friends" to false)))
            document("players/$me").update("soltazoXp", 120)
            document("games/other").set(mapOf("name" to "Other", "active" to true))
        }
        open()
        // 120 XP at 50 per level is 2 full levels with 20 left, shown as Level 3 and 20 / 50 XP.
        ui.onNodeWithText("Level 3   ·   20 / 50 XP", substring = true).assertExists()
        // With the friends feature off there is no Friends entry; Cloud save is absent since
        // PrintDrawer passes no cloud cell, and More games shows because another active game
        // exists.
        ui.onNodeWithText("Friends").assertDoesNotExist()
        ui.onNodeWithText("Cloud save").assertDoesNotExist()
        ui.onNodeWithText("More games").assertExists()
        tap("Account")
        ui.onNodeWithText("Delete account").assertExists()
    }

    @Test
    fun accountSavesNameThenDeletesAccount() {
        start()
        open()
        tap("Account")
        // The name field is found as the one node with a set-text action.
        ui.onNode(hasSetTextAction()).performTextReplacement("Ada")
        tap("Save")
        assertEquals("Ada", kit.id.player.value?.displayName)
        assertEquals("Ada", doc("players/$me").getString("displayName"))
        // The second tap on Delete account confirms; afterwards the player document is gone and
        // the current user has another uid.
        tap("Delete account")
        tap("Delete account")
        assertFalse(doc("players/$me").exists())
        assertNotEquals(me, kit.id.auth.currentUser?.uid)
    }

    @Test
    fun friendsAddsByCodeAndRemovesFriend() {
        start {
            document("players/bea").set(mapOf("tag" to "BEAFRND2", "displayName" to "Bea", "soltazoXp" to 5))
            document("tags/BEAFRND2").set(mapOf("uid" to "bea"))
            document("friendRequests/bea_$me").set(mapOf("from" to "bea", "to" to me))
        }
        open(friends = true)
        // The lowercase code matches tag BEAFRND2; since bea already asked, adding accepts at once
        // and bea's side of the friendship is written too.
        ui.onNode(hasSetTextAction()).performTextReplacement("beafrnd2")
        tap("Add friend")
        ui.onNodeWithText("Friend added").assertExists()
        assertTrue(doc("players/bea/friends/$me").exists())
        // The icon button is scrolled into view before its click, and the Remove friend text
        // tapped next confirms, leaving Friends · 0.
        ui.onNodeWithContentDescription("Remove friend").performScrollTo().performClick()
        ui.waitForIdle()
        tap("Remove friend")
        ui.onNodeWithText("Friends · 0").assertExists()
        assertFalse(doc("players/$me/friends/bea").exists())
    }

    @Test
    fun rewardsClaimsSeededMedal() {
        start {
            // The game lists hints among its reward types; claiming the seeded medal adds its 30
            // XP and emits hint_reward.
            document("games/fenvotra").set(mapOf("name" to "Fenvotra", "active" to true, "rewardTypes" to listOf("hints")))
            document("games/fenvotra/achievements/first")
                .set(mapOf("title" to "First win", "xp" to 30, "reward" to mapOf("type" to "hints", "amount" to 3)))
            document("players/$me/achievements/first").set(mapOf("unlockedAt" to Timestamp(Date())))
        }
        open()
        tap("Rewards")
        tap("Claim")
        // A claimed medal row shows a check mark before its title and XP.
        ui.onNodeWithText("✓  First win  ·  30 XP").assertExists()
        assertEquals(30L, kit.id.player.value?.soltazoXp)
        assertTrue("hint_reward" in signals)
    }

    @Test
    fun gamesListsOtherActiveGamesAndLaunchesOne() {
        start {
            document("games/tiles").set(mapOf("name" to "Tile Quest", "active" to true, "url" to "https://example.com/tiles"))
            document("games/old").set(mapOf("name" to "Old Quest", "active" to false))
        }
        open()
        tap("More games")
        // Inactive games are hidden, and tapping an active game with a url starts an activity
        // whose data is that url.
        ui.onNodeWithText("Old Quest").assertDoesNotExist()
        tap("Tile Quest")
        assertEquals("https://example.com/tiles", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun cloudPageShowsHostCellWithBusyLockAndGuestShortcut() {
        start()
        val lock = mutableStateOf(false)
        // The host is set directly so a cloud cell can be passed; the cell reports busy through
        // its callback, driven here by lock.
        activity.setContent {
            PlayerDrawerHost(kit, Paper(false) {}, true, cloud = { p, busy ->
                Text("cell ${p.uid}")
                LaunchedEffect(lock.value) { busy(lock.value) }
            }) {
                val open = LocalOpenPlayerDrawer.current
                // Keyed on Unit, so the profile page is requested once, on first composition.
                LaunchedEffect(Unit) { open(DrawerPage.PROFILE) }
            }
        }
        ui.waitForIdle()
        tap("Cloud save")
        ui.onNodeWithText("cell $me").assertExists()
        lock.value = true
        ui.waitForIdle()
        // While the cell reports busy, Account is disabled; clearing the lock lets it open again.
        ui.onNodeWithText("Account").assertIsNotEnabled()
        lock.value = false
        tap("Account")
        ui.onNodeWithText("Delete account").assertExists()
    }
}
