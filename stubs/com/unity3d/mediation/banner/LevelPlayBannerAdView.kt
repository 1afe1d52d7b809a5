/*
 * Stand-in for LevelPlay's banner (not rebuilt here): a real view showing a plain grey placeholder
 * of the banner's size; loadAd reports loaded, then displayed, on the main looper.
 */
package com.unity3d.mediation.banner

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdSize

class LevelPlayBannerAdView(context: Context, private val adUnitId: String, config: Config) : TextView(context) {
    private var listener: LevelPlayBannerAdViewListener? = null
    var refreshing = true
        private set

    init {
        val density = context.resources.displayMetrics.density
        width = (config.adSize.width * density).toInt()
        height = (config.adSize.height * density).toInt()
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER
        text = "Ad"
    }

    fun setBannerListener(listener: LevelPlayBannerAdViewListener) {
        this.listener = listener
    }

    /**
     * Never fails and nothing reloads on a timer; pauseAutoRefresh and resumeAutoRefresh only flip
     * refreshing.
     */
    fun loadAd() {
        LevelPlay.main.post {
            val info = LevelPlayAdInfo(adUnitId)
            listener?.onAdLoaded(info)
            listener?.onAdDisplayed(info)
        }
    }

    fun pauseAutoRefresh() {
        refreshing = false
    }

    fun resumeAutoRefresh() {
        refreshing = true
    }

    fun destroy() {
        listener = null
    }

    class Config private constructor(val adSize: LevelPlayAdSize) {
        class Builder {
            private var adSize = LevelPlayAdSize.BANNER
            fun setAdSize(size: LevelPlayAdSize) = apply { adSize = size }
            fun build() = Config(adSize)
        }
    }
}

interface LevelPlayBannerAdViewListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
}
