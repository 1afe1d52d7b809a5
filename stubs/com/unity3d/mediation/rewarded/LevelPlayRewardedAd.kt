/*
 * Stand-in for LevelPlay's rewarded ad (not rebuilt here): loadAd makes it ready; showAd reports
 * displayed, rewarded with one "reward", then closed, on the main looper and uses the ad up.
 */
package com.unity3d.mediation.rewarded

import com.unity3d.mediation.FullScreenAdStandIn
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

class LevelPlayRewardedAd(adUnitId: String) : FullScreenAdStandIn(adUnitId) {
    private var listener: LevelPlayRewardedAdListener? = null

    fun setListener(listener: LevelPlayRewardedAdListener) {
        this.listener = listener
    }

    override fun loaded(info: LevelPlayAdInfo) { listener?.onAdLoaded(info) }

    override fun displayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) { listener?.onAdDisplayFailed(error, info) }

    override fun shown(info: LevelPlayAdInfo) {
        listener?.onAdDisplayed(info)
        listener?.onAdRewarded(LevelPlayReward("reward", 1), info)
        listener?.onAdClosed(info)
    }
}

class LevelPlayReward(val name: String, val amount: Int)

interface LevelPlayRewardedAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
    fun onAdClosed(adInfo: LevelPlayAdInfo)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdInfoChanged(adInfo: LevelPlayAdInfo)
}
