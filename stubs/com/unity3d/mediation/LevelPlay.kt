/*
 * Stand-in for the LevelPlay mediation ad service (not rebuilt here): init succeeds for a non-blank
 * app key and fails for a blank one, answering on the main looper as the service does.
 */
package com.unity3d.mediation

import android.content.Context
import android.os.Handler
import android.os.Looper

object LevelPlay {
    internal val main = Handler(Looper.getMainLooper())
    private val metaData = HashMap<String, String>()

    fun init(context: Context, request: LevelPlayInitRequest, listener: LevelPlayInitListener) {
        main.post {
            if (request.appKey.isBlank()) listener.onInitFailed(LevelPlayInitError(508, "Missing app key"))
            else listener.onInitSuccess(LevelPlayConfiguration())
        }
    }

    fun setMetaData(key: String, value: String) {
        metaData[key] = value
    }

    /**
     * Opens nothing: it only throws IllegalStateException when the flag is not set, where
     * LevelPlay shows its test suite.
     */
    fun launchTestSuite(context: Context) {
        check(metaData["is_test_suite"] == "enable") { "Test suite is not enabled" }
    }
}

class LevelPlayInitRequest private constructor(val appKey: String) {
    class Builder(private val appKey: String) {
        fun build() = LevelPlayInitRequest(appKey)
    }
}

interface LevelPlayInitListener {
    fun onInitSuccess(configuration: LevelPlayConfiguration)
    fun onInitFailed(error: LevelPlayInitError)
}

class LevelPlayConfiguration internal constructor()

class LevelPlayInitError(val errorCode: Int, val errorMessage: String)

class LevelPlayAdError(val errorCode: Int, val errorMessage: String)

class LevelPlayAdInfo internal constructor(val adUnitId: String)

class LevelPlayAdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = LevelPlayAdSize(320, 50)
    }
}

/** The load and show rules that the interstitial and rewarded stand-ins share. */
abstract class FullScreenAdStandIn(private val adUnitId: String) {
    var isAdReady = false
        private set

    protected abstract fun loaded(info: LevelPlayAdInfo)
    protected abstract fun displayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo)
    protected abstract fun shown(info: LevelPlayAdInfo)

    /**
     * Loading never fails here.
     */
    fun loadAd() {
        LevelPlay.main.post {
            isAdReady = true
            loaded(LevelPlayAdInfo(adUnitId))
        }
    }

    /**
     * The activity is unused and no ad is drawn; only callbacks are posted.
     */
    fun showAd(activity: android.app.Activity) {
        val info = LevelPlayAdInfo(adUnitId)
        if (!isAdReady) {
            LevelPlay.main.post { displayFailed(LevelPlayAdError(509, "No ads to show"), info) }
            return
        }
        isAdReady = false
        LevelPlay.main.post { shown(info) }
    }
}
