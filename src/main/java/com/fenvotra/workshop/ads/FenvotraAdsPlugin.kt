/*
 * Connects a Godot game to LevelPlay mediation ads on Android. onMainCreate reads the app key and
 * ad unit IDs from the manifest, and Godot then calls initialize to start a consent check with the
 * User Messaging Platform. LevelPlay is initialized only when consent allows ad requests; after
 * that the banner, interstitial and rewarded objects are created and start loading. Shared flags
 * such as initialized, resumed, fullScreenShowing and the per-format loading and last-try fields
 * gate every load, show and banner-visibility decision, and most state changes are posted to the
 * main-thread Handler. Every outcome reaches Godot as an ad_event signal carrying a Dictionary
 * with type and format keys.
 */
package com.fenvotra.workshop.ads

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.facebook.ads.AdSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Holds the ad state for one plugin instance. The overlay returned from onMainCreate is the parent
 * the banner is added to, and shouldBeOnTop asks Godot to keep that view above the game.
 */
class FenvotraAdsPlugin(godot: Godot) : GodotPlugin(godot) {
    /**
     * Show, banner and load work is posted to this main-looper handler. onMainDestroy clears all
     * of its pending callbacks, including delayed retries.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Creation time in elapsed realtime. eligibleForInterstitial compares it with WARM_UP_MILLIS
     * to block interstitials during the first five minutes.
     */
    private val startedAt = SystemClock.elapsedRealtime()
    private var overlay: FrameLayout? = null
    private var consentInfo: ConsentInformation? = null
    private var banner: LevelPlayBannerAdView? = null
    private var interstitial: LevelPlayInterstitialAd? = null
    private var rewarded: LevelPlayRewardedAd? = null
    /**
     * The manifest meta-data bundle is kept so isConfigured and initializeLevelPlay can read the
     * AdMob app ID and the test hash later. It is null if the lookup threw.
     */
    private var manifest: Bundle? = null

    /**
     * Set only in onInitSuccess and cleared in onMainDestroy. Together with initializing, it stops
     * requestConsent and initializeLevelPlay from starting the SDK a second time.
     */
    @Volatile private var initialized = false
    private var initializing = false
    /**
     * True while a consent info update is in flight, so repeated initialize calls do not start a
     * second request.
     */
    private var consentBusy = false
    private var resumed = true
    private var destroyed = false
    /**
     * Set by handleConsentError and never cleared. Once true, isAdsAvailable stays false and
     * requestConsent returns at its guard for the rest of this instance.
     */
    private var privacyPublisherError = false
    /**
     * Records what Godot asked for through showBanner and hideBanner; actual visibility also
     * depends on load, pause and full-screen state in updateBanner.
     */
    private var bannerRequested = false

    private var appKey = ""
    private var bannerId = ""
    private var interstitialId = ""
    private var rewardedId = ""
    private var testSuiteEnabled = false

    /**
     * Only the banner relies on its own loaded flag to skip loads; the interstitial and rewarded
     * loads check the ad object's isAdReady instead. Each LastTry time throttles loads to one per
     * RETRY_MILLIS, and 0 means no throttle.
     */
    private var bannerLoaded = false
    private var bannerLoading = false
    private var bannerLastTry = 0L
    @Volatile private var interstitialLoaded = false
    private var interstitialLoading = false
    private var interstitialLastTry = 0L
    @Volatile private var rewardedLoaded = false
    private var rewardedLoading = false
    private var rewardedLastTry = 0L
    /**
     * fullScreenShowing and currentFullScreen mark the interstitial or rewarded ad being shown.
     * closeFullScreen acts only when the format matches, so duplicate close or fail callbacks
     * produce one closed event.
     */
    @Volatile private var fullScreenShowing = false
    private var currentFullScreen = ""
    /**
     * showRewarded arms rewardSessionEligible, and rewardDelivered stops a second onAdRewarded in
     * the same session from emitting another grant.
     */
    private var rewardSessionEligible = false
    private var rewardDelivered = false

    override fun getPluginName() = "FenvotraAds"

    override fun shouldBeOnTop() = true

    /**
     * Godot sees a single signal, ad_event, whose Dictionary argument is built in emit.
     */
    override fun getPluginSignals(): Set<SignalInfo> =
        setOf(SignalInfo("ad_event", Dictionary::class.java))

    override fun onMainCreate(activity: Activity?): View? {
        if (activity == null) return null
        // The overlay is neither clickable nor focusable and does not clip its children; it only
        // hosts the banner.
        overlay = FrameLayout(activity).apply {
            isClickable = false
            isFocusable = false
            clipChildren = false
        }
        // If the package lookup throws, manifest is null and every ID below becomes empty, so
        // isConfigured returns false.
        manifest = try {
            activity.packageManager.getApplicationInfo(
                activity.packageName,
                PackageManager.GET_META_DATA,
            ).metaData
        } catch (e: Exception) {
            null
        }
        appKey = manifest?.getString(META_APP_KEY)?.trim().orEmpty()
        bannerId = manifest?.getString(META_BANNER)?.trim().orEmpty()
        interstitialId = manifest?.getString(META_INTERSTITIAL)?.trim().orEmpty()
        rewardedId = manifest?.getString(META_REWARDED)?.trim().orEmpty()
        // The test suite needs both the manifest flag and a debuggable build; a release build
        // ignores the flag.
        testSuiteEnabled =
            manifest?.getBoolean(META_QA_TEST_SUITE) == true &&
            activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        return overlay
    }

    /**
     * Returns true once consent work is queued, not when ads are ready; success arrives later as
     * sdk_ready. It returns false without an activity, after destroy, or with incomplete
     * configuration, and emits a configuration error in the last two cases.
     */
    @UsedByGodot
    fun initialize(): Boolean {
        val activity = activity ?: return false
        if (destroyed || !isConfigured()) {
            emit("error", "sdk", mapOf("stage" to "configuration", "message" to "App-specific IDs or AdMob app ID missing"))
            return false
        }
        main.post { requestConsent(activity) }
        return true
    }

    /**
     * Needs a non-empty app key, at least one ad unit ID, and an AdMob app ID that matches
     * validAdMobAppId. For example, an app key with only a rewarded ID passes if the AdMob ID is
     * well formed.
     */
    @UsedByGodot
    fun isConfigured(): Boolean =
        appKey.isNotEmpty() &&
            (bannerId.isNotEmpty() || interstitialId.isNotEmpty() || rewardedId.isNotEmpty()) &&
            validAdMobAppId(manifest?.getString(AD_MOB_ID) ?: "")

    /**
     * True only after LevelPlay init succeeds, with no publisher consent error, while the consent
     * SDK reports that ads can be requested. A null consentInfo gives false.
     */
    @UsedByGodot
    fun isAdsAvailable(): Boolean =
        initialized && !privacyPublisherError && consentInfo?.canRequestAds() == true

    /**
     * Also applies the warm-up, daily cap and cooldown from eligibleForInterstitial, so a loaded
     * ad can still report not ready.
     */
    @UsedByGodot
    fun isInterstitialReady(): Boolean =
        isAdsAvailable() && interstitialLoaded && !fullScreenShowing && eligibleForInterstitial()

    @UsedByGodot
    fun isRewardedReady(): Boolean = isAdsAvailable() && rewardedLoaded && !fullScreenShowing

    /**
     * Returns true after queueing even if the banner is not yet created or loaded. The request is
     * remembered, and updateBanner shows the banner once it is added and loaded.
     */
    @UsedByGodot
    fun showBanner(): Boolean {
        if (destroyed || bannerId.isEmpty()) return false
        main.post {
            bannerRequested = true
            updateBanner()
        }
        return true
    }

    /**
     * Always returns true. It clears the request and, if a banner exists, hides it and pauses its
     * refresh.
     */
    @UsedByGodot
    fun hideBanner(): Boolean {
        main.post {
            bannerRequested = false
            updateBanner()
        }
        return true
    }

    /**
     * Marks the full-screen state synchronously before posting, so a second show call sees
     * fullScreenShowing and returns false. The posted block rechecks availability and isAdReady
     * because state may change before it runs. On failure, closeFullScreen clears the state with
     * failed set to true.
     */
    @UsedByGodot
    fun showInterstitial(): Boolean {
        val activity = activity ?: return false
        val ad = interstitial ?: return false
        if (!isInterstitialReady()) return false
        fullScreenShowing = true
        currentFullScreen = "interstitial"
        main.post {
            // Hides the banner while the full-screen ad is up, because updateBanner requires
            // fullScreenShowing to be false.
            updateBanner()
            if (destroyed || !isAdsAvailable() || !ad.isAdReady) {
                interstitialLoaded = false
                closeFullScreen("interstitial", failed = true)
                return@post
            }
            // Cleared before showing; closeFullScreen reloads the ad once the show ends.
            interstitialLoaded = false
            try {
                ad.showAd(activity)
            } catch (error: Exception) {
                emit("error", "interstitial", mapOf("stage" to "show", "message" to (error.message ?: "")))
                closeFullScreen("interstitial", failed = true)
            }
        }
        return true
    }

    /**
     * Follows showInterstitial, and also arms a fresh reward session so onAdRewarded can emit at
     * most one rewarded_granted for this show.
     */
    @UsedByGodot
    fun showRewarded(): Boolean {
        val activity = activity ?: return false
        val ad = rewarded ?: return false
        if (!isRewardedReady()) return false
        fullScreenShowing = true
        currentFullScreen = "rewarded"
        rewardSessionEligible = true
        rewardDelivered = false
        main.post {
            updateBanner()
            if (destroyed || !isAdsAvailable() || !ad.isAdReady) {
                rewardedLoaded = false
                // Disarms the session so a later reward callback cannot grant after a failed show.
                rewardSessionEligible = false
                closeFullScreen("rewarded", failed = true)
                return@post
            }
            rewardedLoaded = false
            try {
                ad.showAd(activity)
            } catch (error: Exception) {
                rewardSessionEligible = false
                emit("error", "rewarded", mapOf("stage" to "show", "message" to (error.message ?: "")))
                closeFullScreen("rewarded", failed = true)
            }
        }
        return true
    }

    /**
     * Returns false unless consent info exists and privacy options are REQUIRED. After the form
     * closes without error, requestConsent runs again, which only proceeds while LevelPlay is
     * neither initialized nor initializing. The callback then emits privacy_options_closed or
     * error.
     */
    @UsedByGodot
    fun showPrivacyOptions(): Boolean {
        val activity = activity ?: return false
        val consent = consentInfo ?: return false
        if (consent.privacyOptionsRequirementStatus !=
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            return false
        }
        main.post {
            UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
                if (formError != null) handleConsentError(formError, "options")
                // Consent may have changed, so banner visibility is checked again against
                // isAdsAvailable.
                updateBanner()
                if (formError == null) requestConsent(activity)
                emit(if (formError == null) "privacy_options_closed" else "error", "privacy")
            }
        }
        return true
    }

    @UsedByGodot
    fun isPrivacyOptionsRequired(): Boolean =
        consentInfo?.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    /**
     * Refreshes consent info, then shows the consent form only if needed. LevelPlay starts only if
     * canRequestAds is true afterwards; otherwise consent_required is emitted. The update-failure
     * path also tries LevelPlay with whatever canRequestAds reports, but never emits
     * consent_required.
     */
    private fun requestConsent(activity: Activity) {
        if (destroyed || initialized || initializing || consentBusy || privacyPublisherError) return
        // Set before the asynchronous update so overlapping calls return at the guard above; both
        // callbacks clear it.
        consentBusy = true
        val consent = UserMessagingPlatform.getConsentInformation(activity.applicationContext)
        consentInfo = consent
        consent.requestConsentInfoUpdate(activity, ConsentRequestParameters.Builder().build(), {
            consentBusy = false
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                if (formError != null) handleConsentError(formError, "consent_form")
                if (consent.canRequestAds() && !privacyPublisherError) initializeLevelPlay(activity)
                else emit("consent_required", "privacy")
            }
        }, { formError ->
            consentBusy = false
            handleConsentError(formError, "consent_update")
            if (consent.canRequestAds() && !privacyPublisherError) initializeLevelPlay(activity)
        })
    }

    /**
     * Only error code 3 sets privacyPublisherError, which disables ads for the rest of this
     * instance and hides the banner. Every error, including that one, is emitted with its stage,
     * code and message.
     */
    private fun handleConsentError(error: FormError, stage: String) {
        if (error.errorCode == 3) {
            privacyPublisherError = true
            updateBanner()
        }
        emit("error", "privacy", mapOf("stage" to stage, "code" to error.errorCode, "message" to error.message))
    }

    /**
     * Rechecks every precondition because it is reached from several consent callbacks.
     * initializing stays true until init succeeds or fails, so a second call in between returns.
     */
    private fun initializeLevelPlay(activity: Activity) {
        if (destroyed || initialized || initializing || !isConfigured() ||
            privacyPublisherError || consentInfo?.canRequestAds() != true) return
        initializing = true
        // In test mode, the Meta test device hash is registered only if it is exactly 32 hex
        // characters. The test suite metadata is set before LevelPlay.init.
        if (testSuiteEnabled) {
            val metaTestHash = manifest?.getString(META_META_TEST_HASH)
                ?.trim()
                .orEmpty()
            if (metaTestHash.matches(Regex("^[a-fA-F0-9]{32}$"))) {
                AdSettings.addTestDevice(metaTestHash)
            }
            LevelPlay.setMetaData("is_test_suite", "enable")
        }
        LevelPlay.init(activity, LevelPlayInitRequest.Builder(appKey).build(), object : LevelPlayInitListener {
            override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                if (destroyed) return
                initializing = false
                initialized = true
                emit("sdk_ready", "sdk")
                // When the test suite is enabled it is launched instead of creating ads, so no ad
                // objects exist and later load calls return early.
                main.post {
                    if (testSuiteEnabled && isAdsAvailable()) {
                        try {
                            LevelPlay.launchTestSuite(activity.applicationContext)
                        } catch (error: Exception) {
                            emit("error", "qa", mapOf("message" to (error.message ?: "")))
                        }
                    } else if (isAdsAvailable()) {
                        createAndLoadAds(activity)
                    }
                }
            }

            // Clearing initializing lets a later privacy-options pass through requestConsent try
            // again; no retry is scheduled here.
            override fun onInitFailed(error: LevelPlayInitError) {
                initializing = false
                emit("error", "sdk", mapOf("stage" to "init", "code" to error.errorCode, "message" to error.errorMessage))
            }
        })
    }

    /**
     * Creates each ad object at most once, and only for formats whose ID is configured, then
     * starts a load for all three. Each load function returns early if its format has no object.
     */
    private fun createAndLoadAds(activity: Activity) {
        if (destroyed || !initialized) return
        // The banner starts GONE and is added bottom-centre with an 8 dp margin; updateBanner
        // alone decides when it appears.
        if (bannerId.isNotEmpty() && banner == null) {
            val config = LevelPlayBannerAdView.Config.Builder()
                .setAdSize(LevelPlayAdSize.BANNER)
                .build()
            banner = LevelPlayBannerAdView(activity, bannerId, config).apply {
                visibility = View.GONE
                setBannerListener(object : LevelPlayBannerAdViewListener {
                    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
                        bannerLoading = false
                        bannerLoaded = true
                        emit("banner_loaded", "banner")
                        updateBanner()
                    }

                    // A failed load hides the banner and queues one delayed retry; the throttle in
                    // loadBanner still applies when the retry runs.
                    override fun onAdLoadFailed(error: LevelPlayAdError) {
                        bannerLoading = false
                        bannerLoaded = false
                        emitAdError("banner", "load", error)
                        updateBanner()
                        scheduleRetry("banner")
                    }

                    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
                        emit("banner_displayed", "banner")
                    }

                    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
                        emit("banner_clicked", "banner")
                    }
                })
            }
            overlay?.addView(
                banner,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                ).apply { bottomMargin = dp(8) },
            )
            updateBanner()
        }
        if (interstitialId.isNotEmpty() && interstitial == null) {
            interstitial = LevelPlayInterstitialAd(interstitialId).apply {
                setListener(object : LevelPlayInterstitialAdListener {
                    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
                        interstitialLoading = false
                        interstitialLoaded = true
                        emit("interstitial_loaded", "interstitial")
                    }

                    override fun onAdLoadFailed(error: LevelPlayAdError) {
                        interstitialLoading = false
                        interstitialLoaded = false
                        emitAdError("interstitial", "load", error)
                        scheduleRetry("interstitial")
                    }

                    // Counts toward the daily cap only when showInterstitial started this show, so
                    // the frequency record only counts shows made through this plugin.
                    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
                        if (currentFullScreen == "interstitial" && fullScreenShowing) {
                            recordInterstitialShown()
                            emit("interstitial_displayed", "interstitial")
                        }
                    }

                    // Display failure and close both end the session through closeFullScreen,
                    // which ignores whichever of them arrives second.
                    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
                        emitAdError("interstitial", "display", error)
                        closeFullScreen("interstitial", failed = true)
                    }

                    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
                        closeFullScreen("interstitial", failed = false)
                    }

                    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
                        emit("interstitial_clicked", "interstitial")
                    }

                    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) = Unit
                })
            }
        }
        if (rewardedId.isNotEmpty() && rewarded == null) {
            rewarded = LevelPlayRewardedAd(rewardedId).apply {
                setListener(object : LevelPlayRewardedAdListener {
                    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
                        rewardedLoading = false
                        rewardedLoaded = true
                        emit("rewarded_loaded", "rewarded")
                    }

                    override fun onAdLoadFailed(error: LevelPlayAdError) {
                        rewardedLoading = false
                        rewardedLoaded = false
                        emitAdError("rewarded", "load", error)
                        scheduleRetry("rewarded")
                    }

                    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
                        emit("rewarded_displayed", "rewarded")
                    }

                    // The amount and reward_type come from the LevelPlay reward. showRewarded is
                    // the only place that arms the session, so without a show through this plugin
                    // no grant is emitted.
                    override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
                        if (rewardSessionEligible && !rewardDelivered) {
                            rewardDelivered = true
                            rewardSessionEligible = false
                            emit("rewarded_granted", "rewarded", mapOf(
                                "amount" to reward.amount,
                                "reward_type" to reward.name,
                            ))
                        }
                    }

                    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
                        rewardSessionEligible = false
                        emitAdError("rewarded", "display", error)
                        closeFullScreen("rewarded", failed = true)
                    }

                    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
                        closeFullScreen("rewarded", failed = false)
                    }

                    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
                        emit("rewarded_clicked", "rewarded")
                    }

                    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) = Unit
                })
            }
        }
        loadBanner()
        loadInterstitial()
        loadRewarded()
    }

    /**
     * Acts only for the format currently showing: a second close, or a close for the other format,
     * returns without emitting. Otherwise it emits the format's closed event with failed, then on
     * the main thread re-evaluates the banner. It also resets the format's last-try time so the
     * reload skips the retry delay.
     */
    private fun closeFullScreen(format: String, failed: Boolean) {
        if (!fullScreenShowing || currentFullScreen != format) return
        fullScreenShowing = false
        currentFullScreen = ""
        emit("${format}_closed", format, mapOf("failed" to failed))
        main.post {
            updateBanner()
            when (format) {
                "interstitial" -> {
                    interstitialLastTry = 0L
                    loadInterstitial()
                }
                "rewarded" -> {
                    rewardedLastTry = 0L
                    loadRewarded()
                }
            }
        }
    }

    /**
     * Skips while paused, unavailable, already loading or loaded, or within RETRY_MILLIS of the
     * last attempt. For example, a try at 100000 ms blocks further loads until 280000 ms.
     */
    private fun loadBanner() {
        val now = SystemClock.elapsedRealtime()
        if (destroyed || !resumed || !isAdsAvailable() || bannerLoading || bannerLoaded ||
            (bannerLastTry > 0L && now - bannerLastTry < RETRY_MILLIS)) return
        val ad = banner ?: return
        bannerLoading = true
        bannerLastTry = now
        ad.loadAd()
    }

    /**
     * Uses the ad's own isAdReady, not interstitialLoaded, to decide whether a load is needed.
     */
    private fun loadInterstitial() {
        val now = SystemClock.elapsedRealtime()
        val ad = interstitial ?: return
        if (destroyed || !resumed || !isAdsAvailable() || interstitialLoading || ad.isAdReady ||
            (interstitialLastTry > 0L && now - interstitialLastTry < RETRY_MILLIS)) return
        interstitialLoading = true
        interstitialLastTry = now
        ad.loadAd()
    }

    /**
     * Uses the same rules as loadInterstitial, applied to the rewarded ad.
     */
    private fun loadRewarded() {
        val now = SystemClock.elapsedRealtime()
        val ad = rewarded ?: return
        if (destroyed || !resumed || !isAdsAvailable() || rewardedLoading || ad.isAdReady ||
            (rewardedLastTry > 0L && now - rewardedLastTry < RETRY_MILLIS)) return
        rewardedLoading = true
        rewardedLastTry = now
        ad.loadAd()
    }

    /**
     * The delay is RETRY_MILLIS plus 100 ms, so the load function's throttle window has passed
     * when it fires. For example, a last try at 10000 ms gives a retry at 190100 ms, after the
     * window ends at 190000. State is checked again because the app may have paused or lost
     * consent in the meantime.
     */
    private fun scheduleRetry(format: String) {
        main.postDelayed({
            if (destroyed || !resumed || !isAdsAvailable()) return@postDelayed
            when (format) {
                "banner" -> loadBanner()
                "interstitial" -> loadInterstitial()
                "rewarded" -> loadRewarded()
            }
        }, RETRY_MILLIS + 100L)
    }

    /**
     * Shows the banner and resumes auto refresh only when all five conditions hold; otherwise it
     * hides the banner and pauses refresh. It is called after changes to any of those conditions.
     */
    private fun updateBanner() {
        val ad = banner ?: return
        val visible = bannerRequested && resumed && !fullScreenShowing && bannerLoaded && isAdsAvailable()
        ad.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) ad.resumeAutoRefresh() else ad.pauseAutoRefresh()
    }

    /**
     * Blocks interstitials for five minutes after plugin creation, then allows at most three per
     * UTC day with eight minutes between shows. It uses the values stored by
     * recordInterstitialShown, and returns false with no activity.
     */
    private fun eligibleForInterstitial(): Boolean {
        if (SystemClock.elapsedRealtime() - startedAt < WARM_UP_MILLIS) return false
        val prefs = activity?.getSharedPreferences(PREF_FREQUENCY, Context.MODE_PRIVATE) ?: return false
        val now = System.currentTimeMillis()
        // Epoch milliseconds divided by a day's milliseconds gives the UTC day number; for
        // example, 172800000 ms is day 2. A stored day that differs from today counts as 0 shows.
        val utcDay = now / 86_400_000L
        val count = if (prefs.getLong(PREF_DAY, -1L) == utcDay) prefs.getInt(PREF_COUNT, 0) else 0
        val last = prefs.getLong(PREF_LAST, 0L)
        // For example, a count of 2 with the last show ten minutes ago passes, while a count of 3
        // fails regardless of time.
        return count < MAX_DAILY_INTERSTITIALS && (last == 0L || now - last >= COOLDOWN_MILLIS)
    }

    /**
     * Sets the count to 1 on a new UTC day and increments it otherwise, storing the show time for
     * the cooldown. apply writes to disk asynchronously.
     */
    private fun recordInterstitialShown() {
        val prefs = activity?.getSharedPreferences(PREF_FREQUENCY, Context.MODE_PRIVATE) ?: return
        val now = System.currentTimeMillis()
        val utcDay = now / 86_400_000L
        val count = if (prefs.getLong(PREF_DAY, -1L) == utcDay) prefs.getInt(PREF_COUNT, 0) else 0
        prefs.edit()
            .putLong(PREF_DAY, utcDay)
            .putInt(PREF_COUNT, count + 1)
            .putLong(PREF_LAST, now)
            .apply()
    }

    private fun emitAdError(format: String, stage: String, error: LevelPlayAdError) {
        emit("error", format, mapOf(
            "stage" to stage,
            "code" to error.errorCode,
            "message" to error.errorMessage,
        ))
    }

    /**
     * Logs each event in debuggable builds. The details entries are put after type and format, so
     * a details key with either of those names replaces it.
     */
    private fun emit(type: String, format: String, details: Map<String, Any> = emptyMap()) {
        val debug = activity?.applicationInfo?.flags?.and(ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (debug) {
            Log.i("FenvotraAds", "event=$type format=$format details=$details")
        }
        emitSignal("ad_event", Dictionary().apply {
            put("type", type)
            put("format", format)
            for ((key, value) in details) put(key, value)
        })
    }

    /**
     * Accepts only ca-app-pub- followed by 16 digits, a tilde and 10 digits; any other value makes
     * isConfigured false.
     */
    private fun validAdMobAppId(id: String) =
        Regex("^ca-app-pub-[0-9]{16}~[0-9]{10}$").matches(id)

    /**
     * Converts dp to pixels, adding 0.5 before truncating, and falls back to density 1 without an
     * activity. For example, 8 dp at density 2.75 gives 22.5, which truncates to 22.
     */
    private fun dp(value: Int): Int =
        (value * (activity?.resources?.displayMetrics?.density ?: 1f) + 0.5f).toInt()

    /**
     * Sets resumed to false immediately so loads and retries stop, then hides the banner and
     * pauses its refresh on the main thread.
     */
    override fun onMainPause() {
        resumed = false
        main.post {
            updateBanner()
            banner?.pauseAutoRefresh()
        }
    }

    /**
     * Re-shows the banner if it was requested and retries all three loads; the per-format
     * throttles still apply.
     */
    override fun onMainResume() {
        resumed = true
        main.post {
            updateBanner()
            loadBanner()
            loadInterstitial()
            loadRewarded()
        }
    }

    /**
     * destroyed is set first so late SDK callbacks return at their guards. Pending posts and
     * retries are dropped, the banner view is destroyed and the overlay is emptied. interstitial
     * and rewarded are set to null with no further call on them.
     */
    override fun onMainDestroy() {
        destroyed = true
        initialized = false
        main.removeCallbacksAndMessages(null)
        banner?.destroy()
        banner = null
        interstitial = null
        rewarded = null
        overlay?.removeAllViews()
        overlay = null
    }

    /**
     * The manifest meta-data keys share APP_PREFIX, and the PREF keys name the preferences file
     * and its three entries. Times are in milliseconds: a 5-minute warm-up, an 8-minute cooldown
     * and a 3-minute retry throttle.
     */
    private companion object {
        private const val AD_MOB_ID = "com.google.android.gms.ads.APPLICATION_ID"
        private const val APP_PREFIX = "com.fenvotra.workshop.ads."
        private const val META_APP_KEY = APP_PREFIX + "APP_KEY"
        private const val META_BANNER = APP_PREFIX + "BANNER_ID"
        private const val META_INTERSTITIAL = APP_PREFIX + "INTERSTITIAL_ID"
        private const val META_REWARDED = APP_PREFIX + "REWARDED_ID"
        private const val META_QA_TEST_SUITE = APP_PREFIX + "QA_TEST_SUITE"
        private const val META_META_TEST_HASH = APP_PREFIX + "QA_META_TEST_HASH"
        private const val PREF_FREQUENCY = "fenvotra_ad_frequency"
        private const val PREF_DAY = "utc_day"
        private const val PREF_COUNT = "count"
        private const val PREF_LAST = "last_displayed"
        private const val WARM_UP_MILLIS = 5 * 60_000L
        private const val COOLDOWN_MILLIS = 8 * 60_000L
        private const val RETRY_MILLIS = 3 * 60_000L
        private const val MAX_DAILY_INTERSTITIALS = 3
    }
}
