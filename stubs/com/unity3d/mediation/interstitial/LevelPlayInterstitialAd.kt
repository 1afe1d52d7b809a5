/*
 * Stand-in for LevelPlay's interstitial (not rebuilt here): loadAd makes it ready; showAd reports
 * displayed, then closed, on the main looper and uses the ad up.
 */
package com.unity3d.mediation.interstitial

import com.unity3d.mediation.FullScreenAdStandIn
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

class LevelPlayInterstitialAd(adUnitId: String) : FullScreenAdStandIn(adUnitId) {
    private var listener: LevelPlayInterstitialAdListener? = null

    fun setListener(listener: LevelPlayInterstitialAdListener) {
        this.listener = listener
    }

    override fun loaded(info: LevelPlayAdInfo) { listener?.onAdLoaded(info) }

    override fun displayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) { listener?.onAdDisplayFailed(error, info) }

    override fun shown(info: LevelPlayAdInfo) {
        listener?.onAdDisplayed(info)
        listener?.onAdClosed(info)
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
