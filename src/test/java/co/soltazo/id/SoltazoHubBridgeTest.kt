/*
 * Drives the web hub bridge under Robolectric: each test loads a hub page into a WebView wired by
 * hubBridge, posts JSON call messages through the page-side SoltazoHost interface, and reads back
 * the reply the bridge evaluates as a soltazoHubReceive(...) script. Replies are matched to
 * requests by id, so a script left over from an earlier call counts as no reply.
 */
package co.soltazo.id

import android.app.Activity
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoltazoHubBridgeTest {
    private val hub = "https://hub.soltazo.example/app"
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        // resetKit runs before kit() so the bridge is built on a new instance against an empty
        // store.
        resetKit()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        webView = WebView(activity).also(activity::setContentView)
        kit().hubBridge(webView).load(hub)
    }

    /** Posts [json] through the page's SoltazoHost and returns the reply the bridge evaluated, if any. */
    private fun call(id: String, method: String, vararg args: Any): JSONObject? {
        // The registered object is reached by reflection, so the test relies only on it having a
        // postMessage(String) method, not on its class.
        val host = shadowOf(webView).getJavascriptInterface("SoltazoHost")
        val json = JSONObject().put("kind", "call").put("id", id).put("method", method).put("args", JSONArray(args.toList()))
        host.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(host, json.toString())
        idle()
        // The evaluated script is expected to end in soltazoHubReceive(<JS string literal>);
        // wrapping that literal in brackets lets JSONArray undo its escapes, and getString(0)
        // gives the reply's JSON text, which is parsed again. A reply whose id differs from the
        // request, such as the previous call's, is treated as none.
        val js = shadowOf(webView).lastEvaluatedJavascript ?: return null
        return JSONObject(JSONArray("[" + js.substringAfterLast("soltazoHubReceive(").removeSuffix(")") + "]").getString(0))
            .takeIf { it.getString("id") == id }
    }

    @Test
    fun capabilitiesAndPlayerAreAnswered() {
        val caps = call("1", "capabilities")!!
        assertEquals("result", caps.getString("kind"))
        assertTrue(caps.getBoolean("ok"))
        assertEquals("fenvotra", caps.getJSONObject("result").getString("gameId"))
        assertTrue(caps.getJSONObject("result").getJSONArray("methods").toString().contains("\"deleteAccount\""))
        val player = call("2", "player")!!
        assertEquals(SoltazoIdKit.instance!!.id.auth.currentUser!!.uid, player.getJSONObject("result").getString("uid"))
    }

    @Test
    fun unknownMethodAndFirestoreErrorsAnswerWithCodes() {
        // A method outside the allowed set is answered with ok false and error not-allowed rather
        // than ignored.
        val refused = call("3", "evalScript")!!
        assertFalse(refused.getBoolean("ok"))
        assertEquals("not-allowed", refused.getString("error"))
        assertEquals("not-found", call("4", "markRead", "no-such-message")!!.getString("error"))
    }

    @Test
    fun messagesFromAnotherOriginGetNoReply() {
        // Navigating to another origin must silence the bridge; going back to a path under the hub
        // origin makes it answer again.
        webView.loadUrl("https://evil.example/app")
        assertNull(call("5", "capabilities"))
        webView.loadUrl("$hub/next")
        assertTrue(call("6", "capabilities")!!.getBoolean("ok"))
    }
}
