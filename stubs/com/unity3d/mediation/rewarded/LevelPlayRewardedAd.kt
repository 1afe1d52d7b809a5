/*
 * Stand-in for LevelPlay's rewarded ad (not rebuilt here): loadAd makes it ready; showAd reports
 * displayed, rewarded with one "reward", then closed, on the main looper and uses the ad up.
 */
package com.unity3d.mediation.rewarded

import android.app.Activity
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

class LevelPlayRewardedAd(private val adUnitId: String) {
    private var listener: LevelPlayRewardedAdListener? = null
    var isAdReady = false
        private set

    fun setListener(listener: LevelPlayRewardedAdListener) {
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
            listener?.onAdRewarded(LevelPlayReward("reward", 1), info)
            listener?.onAdClosed(info)
        }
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
