// Stand-in for the ironSource mediation SDK (com.ironsource.mediationsdk), written for this project
// from the calls its code makes; not the vendor's code. Loads post to the main looper and fill once
// init named their ad unit; a show runs opened, impression, reward and closed in order. The stand-in
// shows nothing over the activity, so onResume and onPause change nothing.
package com.ironsource.mediationsdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.InitializationListener
import com.ironsource.mediationsdk.sdk.InterstitialListener
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener

object IronSource {
    enum class AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER }

    private val main: Handler get() = Handler(Looper.getMainLooper())
    private val impressionListeners = mutableListOf<ImpressionDataListener>()
    private var rewardedListener: RewardedVideoManualListener? = null
    private var interstitialListener: InterstitialListener? = null
    private var appKey: String? = null
    private var units = emptySet<AD_UNIT>()
    private var rewardedReady = false
    private var interstitialReady = false
    private var impressions = 0

    @JvmStatic
    fun addImpressionDataListener(listener: ImpressionDataListener) {
        synchronized(impressionListeners) { impressionListeners.add(listener) }
    }

    @JvmStatic
    fun setManualLoadRewardedVideo(listener: RewardedVideoManualListener?) {
        rewardedListener = listener
    }

    @JvmStatic
    fun setInterstitialListener(listener: InterstitialListener?) {
        interstitialListener = listener
    }

    @JvmStatic
    fun init(activity: Activity?, appKey: String, listener: InitializationListener?, vararg adUnits: AD_UNIT) {
        this.appKey = appKey
        units = adUnits.toSet()
        main.post { listener?.onInitializationComplete() }
    }

    @JvmStatic
    fun onResume(activity: Activity) = Unit

    @JvmStatic
    fun onPause(activity: Activity) = Unit

    @JvmStatic
    fun isRewardedVideoAvailable(): Boolean = rewardedReady

    @JvmStatic
    fun loadRewardedVideo() {
        main.post {
            val listener = rewardedListener ?: return@post
            val error = loadError(AD_UNIT.REWARDED_VIDEO)
            if (error != null) {
                listener.onRewardedVideoAdLoadFailed(error)
            } else {
                rewardedReady = true
                listener.onRewardedVideoAvailabilityChanged(true)
                listener.onRewardedVideoAdReady()
            }
        }
    }

    /**
     * The whole show runs in one main-thread message with nothing on screen, and
     * onRewardedVideoAdRewarded always comes before onRewardedVideoAdClosed. The real SDK shows a
     * full-screen ad over time and does not promise the order of those two callbacks.
     */
    @JvmStatic
    fun showRewardedVideo(placementName: String?) {
        main.post {
            val listener = rewardedListener ?: return@post
            if (!rewardedReady) {
                listener.onRewardedVideoAdShowFailed(IronSourceError(509, "No ads to show"))
                return@post
            }
            rewardedReady = false
            val placement = Placement(placementName ?: "DefaultRewardedVideo")
            listener.onRewardedVideoAdOpened()
            listener.onRewardedVideoAdStarted()
            impression("rewarded_video", placement.placementName)
            listener.onRewardedVideoAdEnded()
            listener.onRewardedVideoAdRewarded(placement)
            listener.onRewardedVideoAvailabilityChanged(false)
            listener.onRewardedVideoAdClosed()
        }
    }

    @JvmStatic
    fun isInterstitialReady(): Boolean = interstitialReady

    @JvmStatic
    fun loadInterstitial() {
        main.post {
            val listener = interstitialListener ?: return@post
            val error = loadError(AD_UNIT.INTERSTITIAL)
            if (error != null) {
                listener.onInterstitialAdLoadFailed(error)
            } else {
                interstitialReady = true
                listener.onInterstitialAdReady()
            }
        }
    }

    /**
     * Like the rewarded show, the interstitial runs from opened through closed in one message,
     * with nothing displayed and no wait for the user.
     */
    @JvmStatic
    fun showInterstitial() {
        main.post {
            val listener = interstitialListener ?: return@post
            if (!interstitialReady) {
                listener.onInterstitialAdShowFailed(IronSourceError(509, "No ads to show"))
                return@post
            }
            interstitialReady = false
            listener.onInterstitialAdOpened()
            listener.onInterstitialAdShowSucceeded()
            impression("interstitial", "DefaultInterstitial")
            listener.onInterstitialAdClosed()
        }
    }

    private fun loadError(unit: AD_UNIT): IronSourceError? =
        if (appKey.isNullOrEmpty() || unit !in units) IronSourceError(508, "init not called for this ad unit") else null

    /**
     * Revenue is fixed at 0.001 for every impression here, whereas the real SDK reports what each
     * impression actually earned.
     */
    private fun impression(adUnit: String, placement: String) {
        impressions++
        val data = ImpressionData(adUnit, placement, 0.001, "BID", "$adUnit-$impressions")
        synchronized(impressionListeners) { impressionListeners.toList() }.forEach { it.onImpressionSuccess(data) }
    }
}
