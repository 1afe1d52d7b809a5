/*
 * Host example (`mvn -B -Pexample test`): does a Godot Android app's part under Robolectric. It
 * creates each plug-in that the manifest registers for Godot with the engine stand-in, calls them
 * as a game script would and prints every signal; then it joins a hub page to the kit through the
 * bridge that the kit hands on and prints the hub's replies.
 */
import android.content.pm.PackageManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import co.soltazo.id.SoltazoIdKit
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Runs under the Robolectric runner, which gives the activity, package manager and WebView below
 * working implementations inside a JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Drains the main looper twenty times with a 10 ms sleep between passes, so main-thread work
     * posted from other threads during a call lands before the next step; each settle sleeps at
     * least 200 ms.
     */
    private fun settle() = repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }

    /**
     * Prints the result and then settles, so signals a call emits at once print before its result
     * line, and signals posted to the main looper print after it.
     */
    private fun <T> step(name: String, call: () -> T): T = call().also { println("$name -> $it"); settle() }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val godot = Godot(activity)
        godot.signalListener = { plugin, name, args -> println("signal ${plugin.getPluginName()}.$name ${args.toList()}") }
        val meta = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
        // Every meta-data key with the v2 plug-in prefix holds a class name; each class is built
        // through its constructor taking a Godot, and getConstructor throws when a class has none.
        val plugins = meta.keySet().filter { it.startsWith("org.godotengine.plugin.v2.") }.associate { key ->
            val plugin = Class.forName(meta.getString(key)).getConstructor(Godot::class.java).newInstance(godot) as GodotPlugin
            // A view returned by onMainCreate is added over the whole activity; -1 is MATCH_PARENT
            // for width and height.
            plugin.onMainCreate(activity)?.let { activity.addContentView(it, android.view.ViewGroup.LayoutParams(-1, -1)) }
            // associate keeps the last pair, so two plug-ins reporting one name leave only the
            // later one in the map.
            plugin.getPluginName() to plugin
        }
        val ads = plugins.getValue("FenvotraAds") as com.fenvotra.workshop.ads.FenvotraAdsPlugin
        step("isConfigured") { ads.isConfigured() }
        step("initialize") { ads.initialize() }
        step("showBanner") { ads.showBanner() }
        step("isRewardedReady") { ads.isRewardedReady() }
        step("showRewarded") { ads.showRewarded() }
        step("isInterstitialReady") { ads.isInterstitialReady() }
        step("showInterstitial") { ads.showInterstitial() }
        step("isPrivacyOptionsRequired") { ads.isPrivacyOptionsRequired() }
        step("hideBanner") { ads.hideBanner() }
        step("pause") { plugins.values.forEach { it.onMainPause() } }
        step("resume") { plugins.values.forEach { it.onMainResume() } }

        val identity = plugins.getValue("FenvotraIdentity") as com.fenvotra.workshop.ads.FenvotraIdentityPlugin
        step("configure") { identity.configure("sample-api-key", "1:000000000000:android:0000", "sample-project", "sample-client") }
        step("publishCard") { identity.publishCard(3, 1) }
        step("openHub") { identity.openHub(true, false, false) }
        // Both !! throw when the kit isn't up or no player is loaded yet, so the steps above must
        // have brought the kit up and let sign-in finish within their settles.
        val uid = SoltazoIdKit.instance!!.id.player.value!!.uid
        step("matchRequest") { identity.matchRequest(JSONObject().put("op", "friends").put("uid", uid).put("serial", 1).toString()) }

        val webView = WebView(activity).also { activity.addContentView(it, android.view.ViewGroup.LayoutParams(-1, -1)) }
        SoltazoIdKit.instance!!.hubBridge(webView).load("https://hub.example.com/")
        val host = shadowOf(webView).getJavascriptInterface("SoltazoHost")
        // postMessage is found by reflection and made accessible, so it can be called as the page
        // would, with one JSON string.
        val post = host.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
        for (method in listOf("capabilities", "sendMoney")) {
            // Each message is a call whose id repeats the method name; one settle follows each
            // post before its reply is read.
            post.invoke(host, JSONObject().put("kind", "call").put("id", method).put("method", method).toString())
            settle()
            // lastEvaluatedJavascript holds only the latest script run in the WebView, so if a
            // call leads to several scripts only the last prints.
            println("hub reply ${shadowOf(webView).lastEvaluatedJavascript}")
        }
        plugins.values.forEach { it.onMainDestroy() }
    }
}
