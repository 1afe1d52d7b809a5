/*
 * Stand-in for LevelPlay's interstitial (not rebuilt here): loadAd makes it ready; showAd reports
 * displayed, then closed, on the main looper and uses the ad up.
 */
package com.unity3d.mediation.interstitial

import android.app.Activity
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

class LevelPlayInterstitialAd(private val adUnitId: String) {
    private var listener: LevelPlayInterstitialAdListener? = null
    var isAdReady = false
        private set

    fun setListener(listener: LevelPlayInterstitialAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        LevelPlay.main.post {
            isAdReady = true
            listener?.onAdLoaded(LevelPlayAdInfo(adUnitId))
        }
    }

    fun showAd(activity: Activity) {
        val info = LevelPlayAdInfo(adUnitId)
        if (!isAdReady) {
            LevelPlay.main.post { listener?.onAdDisplayFailed(LevelPlayAdError(509, "No ads to show"), info) }
            return
        }
        isAdReady = false
        LevelPlay.main.post {
            listener?.onAdDisplayed(info)
            listener?.onAdClosed(info)
        }
    }
}

interface LevelPlayInterstitialAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
    fun onAdClosed(adInfo: LevelPlayAdInfo)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdInfoChanged(adInfo: LevelPlayAdInfo)
}
