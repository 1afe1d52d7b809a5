/*
 * Connects a hub web page shown in a WebView to the SDK's SoltazoId object. load sets up the
 * WebView, records the hub origin, and exposes Host to the page. Host passes each message to
 * receive on the main thread. receive either forwards it as an event or checks it against
 * HUB_METHODS, runs it through call, and converts the result with toJson. send then evaluates the
 * JSON reply back in the page. allowedOrigin is written by load and read by both Host and the
 * navigation filter, so load must run before the page can talk to the bridge.
 */
package co.soltazo.id

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestoreException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Bridge between the hub page shown in a WebView and [SoltazoId].
 *
 * Messages from the page are only accepted while the WebView shows the hub's
 * origin, and navigation away from that origin is blocked. Calls go through
 * an explicit whitelist ([HUB_METHODS]).
 *
 * Wire protocol:
 * - in:  `{ kind:'call', id, method, args:[...] }`
 * - out: `{ kind:'result', id, ok, result | error }` (error = short string)
 * - ev:  anything else is forwarded to [SoltazoId.handleHubMessage].
 */
class SoltazoHubBridge internal constructor(
    private val id: SoltazoId,
    private val webView: WebView,
    private val scope: CoroutineScope
) {
    /** Exposed to the hub's JavaScript as `window.SoltazoHost`. */
    private inner class Host {
        @JavascriptInterface
        fun postMessage(json: String) {
            // JavaScript interface calls arrive on a background thread;
            // the URL check and the dispatch run on the UI thread.
            webView.post {
                // webView.url is read here on the UI thread. It reflects the page showing at
                // delivery time, not when the message was posted.
                if (origin(webView.url ?: "") != allowedOrigin) return@post
                // Each message gets its own coroutine, so calls that suspend can interleave and
                // replies may reach the page out of order. The page matches them by id.
                scope.launch(Dispatchers.Main) { receive(json) }
            }
        }
    }

    /**
     * Set only by load, as the scheme, host and explicit port of the hub URL.
     */
    private var allowedOrigin: String? = null

    /** Configures the WebView for the hub and loads [hubUrl]. */
    fun load(hubUrl: String) {
        // The origin is stored before the interface is added and the page loads, so neither the
        // navigation filter nor Host sees the old value once the hub starts.
        allowedOrigin = origin(hubUrl)
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation, so a link to any other origin leaves the
            // WebView on the current page.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ) = origin(request.url.toString()) != allowedOrigin
        }
        // Only Host's @JavascriptInterface method is reachable from the page, under the name
        // window.SoltazoHost.
        webView.addJavascriptInterface(Host(), "SoltazoHost")
        webView.loadUrl(hubUrl)
    }

    /**
     * Hub message from the WebView. Calls are answered with a result
     * message; anything else is forwarded to [SoltazoId.handleHubMessage].
     */
    private suspend fun receive(json: String) {
        // Text that is not a JSON object is dropped with no reply, because no request id can be
        // read from it.
        val message = try {
            JSONObject(json)
        } catch (e: Throwable) {
            return
        }
        if (message.optString("kind") != "call") {
            // Events go on as the original string, not the parsed object.
            id.handleHubMessage(json)
            return
        }
        // A missing id becomes the empty string, which is echoed back in the reply.
        val reqId = message.optString("id")
        val method = message.optString("method")
        // With no args array, every optString(0) below yields the empty string and optBoolean(0)
        // yields false.
        val args = message.optJSONArray("args") ?: JSONArray()
        // The reply is built once and each branch below fills in ok and result or error on the
        // same object.
        val reply = JSONObject().put("kind", "result").put("id", reqId)

        // The whitelist is checked before anything runs, so an unknown name never reaches call or
        // id.ready().
        if (method !in HUB_METHODS) {
            send(reply.put("ok", false).put("error", "not-allowed"))
            return
        }
        try {
            val result = call(method, args)
            // A JSONException from toJson is also handled by the generic branch below.
            send(reply.put("ok", true).put("result", toJson(result)))
        } catch (e: FirebaseFirestoreException) {
            val code =
                e.code.name.lowercase().replace('_', '-')
            send(reply.put("ok", false).put("error", code))
        } catch (e: Exception) {
            // Only unexpected failures are logged. Firestore errors go back to the page with their
            // code and are not logged.
            id.log("hub call $method failed", e)
            send(reply.put("ok", false).put("error", "error"))
        }
    }

    private fun send(reply: JSONObject) {
        // JSONObject.quote turns the reply into a JavaScript string literal, so the page's handler
        // receives JSON text, not an object. The guard skips the call if the page has not defined
        // the handler. This runs on the main thread because receive is launched on
        // Dispatchers.Main.
        webView.evaluateJavascript(
            "window.soltazoHubReceive && window.soltazoHubReceive(" +
                JSONObject.quote(reply.toString()) + ")",
            null,
        )
    }

    /** Runs a whitelisted hub method; every method but `capabilities` first
     *  waits for the player to be ready. */
    private suspend fun call(method: String, a: JSONArray): Any? {
        // "capabilities" can answer before sign-in completes. Every other method, "player"
        // included, waits here first; "player" then returns what a second ready() gives.
        if (method != "capabilities") id.ready()
        return when (method) {
            "capabilities" -> mapOf(
                "sdk" to "android",
                "version" to SDK_VERSION,
                "gameId" to id.gameId,
                "methods" to HUB_METHODS.toList(),
                "actions" to id.actions.supported(),
            )
            "player" -> id.ready()
            "reloadPlayer" -> id.reloadPlayer()
            "registry" -> id.registry()
            "otherGames" -> id.otherGames()
            "updateProfile" -> {
                // An absent or empty displayName or avatar is passed as null.
                val profile = a.optJSONObject(0)
                id.updateProfile(
                    profile?.optString("displayName")?.takeIf { it.isNotEmpty() },
                    profile?.optString("avatar")?.takeIf { it.isNotEmpty() }
                )
            }
            "getAgeBand" -> id.getAgeBand()
            "setAgeBand" -> id.setAgeBand(AgeBand.fromWire(a.optString(0)))
            "setShareActivity" -> id.setShareActivity(a.optBoolean(0))
            "friends" -> id.friends()
            "friendRequests" -> {
                // The two request lists go out under named keys, not as a two-element pair.
                val (incoming, outgoing) = id.friendRequests()
                mapOf("incoming" to incoming, "outgoing" to outgoing)
            }
            "addFriend" -> mapOf("status" to id.addFriend(a.optString(0)))
            "acceptFriend" -> id.acceptFriend(a.optString(0))
            "declineFriend" -> id.declineFriend(a.optString(0))
            "cancelFriendRequest" -> id.cancelFriendRequest(a.optString(0))
            "removeFriend" -> id.removeFriend(a.optString(0))
            "friendActivity" -> {
                val arr = a.optJSONArray(0)
                // An explicit array is used as given, even when empty. Only a missing array falls
                // back to the current game alone.
                val games = if (arr != null) List(arr.length()) { arr.optString(it) }
                else listOf(id.gameId)
                id.friendActivity(games)
            }
            "achievements" -> id.achievements()
            "claimAchievement" -> id.claimAchievement(a.optString(0))
            "inbox" -> id.inbox()
            "markRead" -> id.markRead(a.optString(0))
            "claimMessage" -> id.claimMessage(a.optString(0))
            "broadcasts" -> id.broadcasts()
            "claimBroadcast" -> id.claimBroadcast(a.optString(0))
            "claimCode" -> id.claimCode(a.optString(0))
            "myClub" -> {
                // A missing or empty game id means the current game.
                val gameId = a.optString(0).ifEmpty { id.gameId }
                // With no club, the result is null and the page receives JSON null.
                myClub(id, gameId)?.let { mapOf("club" to it.club, "role" to it.role) }
            }
            "myClubs" -> myClubs(id)
            "club" -> club(id, a.optString(0))
            "clubMembers" -> clubMembers(id, a.optString(0))
            "alliances" -> alliances(id, a.optString(0))
            "deleteAccount" -> mapOf("status" to deleteAccount(id))
            else -> null
        }
    }

    companion object {
        /**
         * Reported to the hub as "version" in the capabilities result.
         */
        const val SDK_VERSION = "0.2.0"

        /** Methods the hub may call; anything else is refused with `not-allowed`. */
        val HUB_METHODS = setOf(
            "capabilities",
            "player", "reloadPlayer", "registry", "otherGames", "updateProfile",
            "getAgeBand", "setAgeBand", "setShareActivity",
            "friends", "friendRequests", "addFriend", "acceptFriend",
            "declineFriend", "cancelFriendRequest", "removeFriend", "friendActivity",
            "achievements", "claimAchievement",
            "inbox", "markRead", "claimMessage", "broadcasts", "claimBroadcast",
            "claimCode",
            "myClub", "myClubs", "club", "clubMembers", "alliances",
            "deleteAccount",
        )

        /** `scheme://host[:port]` of the URL, `null` if unparsable. */
        internal fun origin(url: String): String? = try {
            val u = Uri.parse(url)
            // URLs without a host, such as about:blank, have no origin, and so never compare equal
            // to a hub origin that has one.
            if (u.scheme == null || u.host == null) null
            else u.scheme + "://" + u.host + (if (u.port != -1) ":${u.port}" else "")
        } catch (e: Throwable) { null }

        /** ISO-8601 UTC timestamp with milliseconds. */
        private fun iso(date: Date): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                // A new formatter is made on each call because SimpleDateFormat is not
                // thread-safe. Date(0) formats as "1970-01-01T00:00:00.000Z".
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(date)

        /**
         * Wire value of an enum: the explicit `wire` of AgeBand, ClubRole and
         * JoinPolicy; for other enums the lowercased name with `_` replaced by `-`.
         */
        private fun wire(e: Enum<*>): String = when (e) {
            is AgeBand -> e.wire
            is ClubRole -> e.wire
            is JoinPolicy -> e.wire
            else -> e.name.lowercase().replace('_', '-')
        }

        /**
         * Converts a SDK value to a JSON value, recursively.
         *
         * Map keys (including [GameConfig.raw] and the raw fields of messages)
         * go out as stored; the SDK's typed models go out with fixed wire
         * field names.
         */
        @Throws(JSONException::class)
        fun toJson(value: Any?): Any {
            // Methods returning Unit, such as setters, reply with JSON null.
            if (value == null || value == Unit) return JSONObject.NULL
            // Branch order matters. Int, Long and Double are matched before Number, so they keep
            // their exact type, while Float or Short become Double (1.5f becomes 1.5). Enums are
            // matched before Map and Iterable. Map keys go through toString, so a key of 1 becomes
            // "1".
            return when (value) {
                // Primitives pass through by type: the JSONObject puts them into the JSON.
                is String, is Boolean, is Int, is Long, is Double -> value
                is Number -> value.toDouble()
                // Dates and Firestore timestamps go out as ISO-8601 UTC strings.
                is Date -> iso(value)
                is Timestamp -> iso(value.toDate())
                is Enum<*> -> wire(value)
                is Map<*, *> -> JSONObject().also { o ->
                    value.forEach { (k, v) -> o.put(k.toString(), toJson(v)) }
                }
                is Iterable<*> -> JSONArray().also { arr ->
                    value.forEach { arr.put(toJson(it)) }
                }
                // Rewards go out in their map form.
                is Reward -> toJson(value.toMap())
                // Typed models go out with fixed wire field names.
                is Player -> toJson(mapOf(
                    "uid" to value.uid,
                    "isGuest" to value.isGuest,
                    "displayName" to value.displayName,
                    "avatar" to value.avatar,
                    "tag" to value.tag,
                    "soltazoXp" to value.soltazoXp,
                    "shareActivity" to value.shareActivity
                ))
                is FriendSummary -> toJson(mapOf(
                    "uid" to value.uid,
                    "displayName" to value.displayName,
                    "avatar" to value.avatar,
                    "tag" to value.tag,
                    "soltazoXp" to value.soltazoXp,
                    "since" to value.since
                ))
                is FriendRequest -> toJson(mapOf(
                    "id" to value.id,
                    "from" to value.from,
                    "to" to value.to,
                    "createdAt" to value.createdAt,
                    "other" to value.other
                ))
                is FriendActivity -> toJson(mapOf(
                    "friend" to value.friend,
                    "gameId" to value.gameId,
                    "lastPlayed" to value.lastPlayed,
                    "fields" to value.fields
                ))
                // The stored config fields plus the document ID as `id`.
                is GameConfig -> toJson(value.raw + mapOf("id" to value.id))
                is ClaimCodeResult.Claimed -> toJson(mapOf(
                    "status" to "claimed",
                    "reward" to value.reward
                ))
                is ClaimCodeResult.Refused -> toJson(mapOf(
                    "status" to value.reason
                ))
                is AchievementState -> toJson(mapOf(
                    "id" to value.id,
                    "gameId" to value.gameId,
                    "title" to value.title,
                    "description" to value.description,
                    "xp" to value.xp,
                    "reward" to value.reward,
                    "unlockedAt" to value.unlockedAt,
                    "claimedAt" to value.claimedAt
                ))
                is ClaimedAchievement -> toJson(mapOf(
                    "xp" to value.xp,
                    "reward" to value.reward
                ))
                is InboxMessage -> toJson(
                    value.raw + mapOf(
                        "id" to value.id, "title" to value.title, "body" to value.body,
                        "reward" to value.reward, "createdAt" to value.createdAt,
                        "readAt" to value.readAt, "claimedAt" to value.claimedAt
                    )
                )
                is Broadcast -> toJson(
                    value.raw + mapOf(
                        "id" to value.id, "title" to value.title, "body" to value.body,
                        "reward" to value.reward, "claimed" to value.claimed
                    )
                )
                is Club -> toJson(
                    mapOf(
                        "id" to value.id,
                        "gameId" to value.gameId,
                        "name" to value.name,
                        "description" to value.description,
                        "badge" to value.badge,
                        "joinPolicy" to value.joinPolicy,
                        "allianceRequests" to value.allianceRequests,
                        "leaderUid" to value.leaderUid,
                        "memberCount" to value.memberCount,
                        "maxMembers" to value.maxMembers,
                        "pendingAlliances" to value.pendingAlliances,
                    )
                )
                is ClubMember -> toJson(
                    mapOf(
                        "uid" to value.uid,
                        "role" to value.role,
                        "joinedAt" to value.joinedAt,
                        "displayName" to value.displayName,
                        "tag" to value.tag,
                        "avatar" to value.avatar,
                    )
                )
                is Alliance -> toJson(
                    mapOf(
                        "id" to value.id,
                        "clubs" to value.clubs,
                        "gameIds" to value.gameIds,
                        "from" to value.from,
                        "to" to value.to,
                        "status" to if (value.active) "active" else "pending",
                        "createdAt" to value.createdAt,
                    )
                )
                // Anything else goes out as its string form.
                else -> value.toString()
            }
        }
    }
}
