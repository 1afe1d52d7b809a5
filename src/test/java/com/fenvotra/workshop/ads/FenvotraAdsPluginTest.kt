package com.fenvotra.workshop.ads

import android.app.Activity
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FenvotraAdsPluginTest {
    @Test
    fun initializeLoadsAdsAndRewardedShowGrantsReward() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<Dictionary>()
        val godot = Godot(activity)
        godot.signalListener = { _, _, args -> events += args[0] as Dictionary }
        val plugin = FenvotraAdsPlugin(godot)
        plugin.onMainCreate(activity)
        assertTrue(plugin.initialize())
        repeat(5) { ShadowLooper.idleMainLooper() }
        val types = events.map { it["type"] }
        assertTrue(types.toString(), "sdk_ready" in types && "rewarded_loaded" in types && "banner_loaded" in types)
        assertTrue(plugin.showRewarded())
        repeat(5) { ShadowLooper.idleMainLooper() }
        val granted = events.single { it["type"] == "rewarded_granted" }
        assertEquals("rewarded", granted["format"])
        assertTrue(events.any { it["type"] == "rewarded_closed" })
    }
}
