/*
 * Exercises FenvotraAdsPlugin inside a Robolectric Activity with a Godot object whose signal
 * listener records each emitted Dictionary. start follows the host order, onMainCreate then
 * initialize, and drains the looper so consent, SDK start and ad loads report their events. Tests
 * then assert on the event types and on the banner view inside the returned overlay.
 */
package com.fenvotra.workshop.ads

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FenvotraAdsPluginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<Dictionary>()
    /**
     * Only the first signal argument is kept; the cast makes any other first argument fail the
     * test.
     */
    private val plugin = FenvotraAdsPlugin(Godot(activity).apply {
        signalListener = { _, _, args -> events += args[0] as Dictionary }
    })

    private fun idle() = repeat(5) { ShadowLooper.idleMainLooper() }
    private fun types() = events.map { it["type"] }

    /** onMainCreate + initialize as the host does; returns the overlay the banner lives in. */
    private fun start(): ViewGroup {
        val overlay = plugin.onMainCreate(activity) as ViewGroup
        assertTrue(plugin.initialize())
        idle()
        return overlay
    }

    @Test
    fun initializeLoadsAdsAndRewardedShowGrantsReward() {
        start()
        // Passing types() as the message shows the whole event list when an expected event is
        // missing.
        assertTrue(types().toString(), types().containsAll(listOf("sdk_ready", "rewarded_loaded", "banner_loaded")))
        assertTrue(plugin.showRewarded())
        idle()
        val granted = events.single { it["type"] == "rewarded_granted" }
        assertEquals("rewarded", granted["format"])
        assertTrue(events.any { it["type"] == "rewarded_closed" })
    }

    @Test
    fun bannerShowsHidesAndFollowsPauseResume() {
        // The banner is the overlay's first child and starts GONE until showBanner.
        val banner = start().getChildAt(0)
        fun visible(expected: Boolean) {
            idle()
            assertEquals(if (expected) View.VISIBLE else View.GONE, banner.visibility)
        }
        visible(false)
        assertTrue(plugin.showBanner()); visible(true)
        // Pause hides the shown banner and resume restores it; hideBanner then keeps it gone.
        plugin.onMainPause(); visible(false)
        plugin.onMainResume(); visible(true)
        assertTrue(plugin.hideBanner()); visible(false)
    }

    @Test
    fun interstitialKeepsWarmUpCooldownAndDailyCap() {
        start()
        assertTrue("interstitial_loaded" in types())
        // Right after loading, the interstitial is loaded but not ready and cannot be shown;
        // advancing the main looper clock five minutes makes it ready.
        assertFalse(plugin.isInterstitialReady())
        assertFalse(plugin.showInterstitial())
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
        assertTrue(plugin.isInterstitialReady())
        assertTrue(plugin.showInterstitial())
        idle()
        assertTrue(types().toString(), types().containsAll(listOf("interstitial_displayed", "interstitial_closed")))
        // Showing triggers a second load, so interstitial_loaded appears twice, yet the cooldown
        // after the display keeps it not ready.
        assertEquals(2, types().count { it == "interstitial_loaded" })
        assertFalse(plugin.isInterstitialReady())
        // Frequency state lives in the SharedPreferences file fenvotra_ad_frequency: setting
        // last_displayed to 1 puts the last display long past so readiness returns, and count 3
        // then makes it not ready again.
        val prefs = activity.getSharedPreferences("fenvotra_ad_frequency", 0)
        prefs.edit().putLong("last_displayed", 1L).apply() // cooldown over (the plug-in reads wall time)
        assertTrue(plugin.isInterstitialReady())
        prefs.edit().putInt("count", 3).apply() // daily cap reached
        assertFalse(plugin.isInterstitialReady())
    }

    @Test
    fun privacyOptionsAfterConsentShowAndClose() {
        plugin.onMainCreate(activity)
        // Before initialize no consent update has run, so privacy options are neither required nor
        // shown.
        assertFalse(plugin.isPrivacyOptionsRequired())
        assertFalse(plugin.showPrivacyOptions())
        assertTrue(plugin.initialize())
        idle()
        // After initialize the consent update has run, the form can open, and its close is
        // reported with format privacy.
        assertTrue(plugin.isPrivacyOptionsRequired())
        assertTrue(plugin.showPrivacyOptions())
        idle()
        assertEquals("privacy", events.single { it["type"] == "privacy_options_closed" }["format"])
    }

    @Test
    fun malformedAdMobAppIdLeavesPluginUnconfigured() {
        // The APPLICATION_ID meta-data is replaced with a value the plug-in rejects, before
        // onMainCreate runs.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData
            .putString("com.google.android.gms.ads.APPLICATION_ID", "ca-app-pub-0000~0000")
        plugin.onMainCreate(activity)
        assertFalse(plugin.isConfigured())
        assertFalse(plugin.initialize())
        // initialize refuses, and exactly one error event is expected, with stage configuration.
        assertEquals("configuration", events.single { it["type"] == "error" }["stage"])
    }
}
