/*
 * Bridges the Godot game to the Soltazo identity kit, and every result reaches Godot only as a
 * signal. Godot calls configure first: on the UI thread it brings up the kit, builds the match
 * helper and the drawer, and subscribes to reward actions and player changes. Two paths call
 * publishLatest, which shares the latest and lastPublished state: publishCard and each player
 * change. matchRequest relies on configure having set matches, and it replies asynchronously from
 * the kit's coroutine scope.
 */
package com.fenvotra.workshop.ads

import android.content.Context

import co.soltazo.id.SoltazoIdKit

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONObject

/**
 * The Android end of the Fenvotra ↔ Soltazo wire, hosted by the Godot app.
 *
 * Owns the three things Godot can't: the signed-in Soltazo player (for the
 * play card), the invitations drawer, and the `PrintMatches` brain that
 * answers Godot's ask/reply over signals.
 */
class FenvotraIdentityPlugin(godot: Godot) : GodotPlugin(godot) {

    override fun getPluginName() = "FenvotraIdentity"

    /**
     * Each name passed to emitSignal below must be declared here with matching argument types, and
     * hint_reward declares the boxed Integer class for its Int argument.
     */
    override fun getPluginSignals(): Set<SignalInfo> = setOf(
        SignalInfo("player_changed", String::class.java),
        SignalInfo("match_reply", String::class.java),
        SignalInfo("drawer_tap"),
        SignalInfo("invitations"),
        SignalInfo("hint_reward", Int::class.javaObjectType),
    )

    /**
     * Set only after the kit comes up non-null, so a repeated configure call cannot create a
     * second match helper, drawer or pair of subscriptions.
     */
    private var started = false
    private lateinit var matches: PrintMatches
    private var drawer: PrintDrawer? = null

    /** Brings the kit up once and wires the matching brain. */
    @UsedByGodot
    fun configure(apiKey: String, appId: String, projectId: String, webClientId: String): Boolean {
        // A true result only means the setup was queued on the UI thread, because configure
        // returns before that block runs.
        val host = activity ?: return false
        // Without the config there's nothing to bring up.
        if (apiKey.isBlank() || appId.isBlank() || projectId.isBlank()) return false
        host.runOnUiThread {
            // The kit is brought up under Fenvotra's own namespace; a null kit
            // means there is nothing for this plugin to wire.
            val kit = SoltazoIdKit.init(
                host.applicationContext,
                SoltazoIdKit.Config(apiKey, appId, projectId, webClientId),
                namespace = "fenvotra",
            ) ?: return@runOnUiThread
            if (started) return@runOnUiThread
            started = true
            matches = PrintMatches(kit.id, host.getSharedPreferences("print-matches", Context.MODE_PRIVATE))
            // Registers erase so that the stored match data is handed to the kit to clear before
            // an account is deleted.
            kit.id.setBeforeAccountDeletion(matches::erase)
            drawer = PrintDrawer(
                host = host, kit = kit,
                onToggle = { emitSignal("drawer_tap") },
                onOpenInvitations = { emitSignal("invitations") },
            )
            // A reward with a hints payload becomes one signal, clamped to
            // 0..30, for Godot to credit.
            kit.id.on("grant_reward") { action ->
                @Suppress("UNCHECKED_CAST")
                val reward = action.payload["reward"] as? Map<String, Any?> ?: return@on
                if (reward["type"] != "hints") return@on
                // For example, an amount of 45.7 becomes 45 and is then clamped to 30. A missing
                // or non-numeric amount becomes 0, and no signal is sent.
                val amount = ((reward["amount"] as? Number)?.toInt() ?: 0).coerceIn(0, 30)
                if (amount > 0) emitSignal("hint_reward", amount)
            }
            // Every sign-in / sign-out is reported to Godot, and the card is
            // republished now that the signed-in UID is known.
            kit.scope.launch {
                kit.id.player.collect { player ->
                    val payload = player?.let {
                        JSONObject()
                            .put("uid", it.uid).put("name", it.displayName)
                            .put("tag", it.tag).put("guest", it.isGuest)
                            .toString()
                    } ?: "{}"
                    emitSignal("player_changed", payload)
                    // Publishes a card that Godot stored before anyone signed in, once a UID
                    // exists.
                    publishLatest()
                }
            }
        }
        return true
    }

    /** Stores the latest card and publishes it for the signed-in player. */
    @UsedByGodot
    fun publishCard(level: Int, chapter: Int) {
        activity?.runOnUiThread {
            latest = mapOf("level" to level, "chapter" to chapter)
            publishLatest()
        }
    }

    private var latest: Map<String, Any>? = null
    /**
     * Holds the UID and card that were last sent. Pair equality compares map contents, so the same
     * card for the same UID is sent only once. A new UID or a changed level or chapter sends it
     * again.
     */
    private var lastPublished: Pair<String, Map<String, Any>>? = null

    private fun publishLatest() {
        val kit = SoltazoIdKit.instance ?: return
        val uid = kit.id.player.value?.uid ?: return
        val card = latest ?: return
        val pair = uid to card
        if (lastPublished == pair) return  // already published for this player
        lastPublished = pair
        kit.publish(card)
    }

    /** Opens the drawer on the UI thread; its doors answer by signal. */
    @UsedByGodot
    fun openHub(friends: Boolean, reduceMotion: Boolean, dark: Boolean) {
        activity?.runOnUiThread {
            // Does nothing until configure has built the drawer.
            drawer?.open(friends, reduceMotion, dark)
        }
    }

    /**
     * Runs one match request off the UI thread, bounded by a timeout.
     * Exactly one reply is emitted per request.
     */
    @UsedByGodot
    fun matchRequest(raw: String) {
        // Without an initialised kit the request is dropped and no match_reply is emitted.
        val kit = SoltazoIdKit.instance ?: return
        kit.scope.launch {
            val request = JSONObject(raw)
            val reply = try {
                // Allows matches.run 18 seconds.
                withTimeout(18_000) { matches.run(request) }
            } catch (e: Exception) {
                JSONObject().put("failed", true)  // timeouts and errors become a failed reply
            }
            // The serial rides on every reply so the caller can match it to its request.
            emitSignal("match_reply", reply.put("serial", request.getInt("serial")).toString())
        }
    }
}
