// Stand-in for AppLovin MAX ad objects (com.applovin.mediation.ads), written for this project from
// the calls its code makes; not the vendor's code. A load posts to the main looper and fills (unless
// AppLovinSdk.setTestFill(false)), late after AppLovinSdk.setTestLoadDelay(ms); a show runs displayed,
// revenue, (reward, unless AppLovinSdk.setTestReward(false)) and hidden in order, or fails to display
// after AppLovinSdk.setTestDisplay(false); AppLovinSdk.setTestClick(true) adds a click.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk

internal class LoadedMaxAd(override val adUnitId: String, override val format: String) : MaxAd {
    override val networkName: String get() = "AppLovin"
    override val networkPlacement: String get() = adUnitId
    override val revenue: Double get() = 0.001
    override val revenuePrecision: String get() = "exact"
}

internal val mainHandler: Handler get() = Handler(Looper.getMainLooper())

/** Posts one load of [adUnitId]: the filled ad, or the MAX "no fill" error 204. */
internal fun loadMax(adUnitId: String, format: String, failed: (String, MaxError) -> Unit, loaded: (MaxAd) -> Unit) {
    mainHandler.postDelayed({
        if (adUnitId.isEmpty() || !AppLovinSdk.fill) failed(adUnitId, MaxError(204, "No Fill")) else loaded(LoadedMaxAd(adUnitId, format))
    }, AppLovinSdk.loadDelayMs)
}

/**
 * A banner view; it loads only when asked (no auto refresh) and reports the impression's revenue once
 * loaded. Custom data, as with the full-screen ads' placement, is a label only.
 */
class MaxAdView(val adUnitId: String, context: Context?) : FrameLayout(requireNotNull(context) { "MaxAdView needs a context" }) {
    private var listener: MaxAdViewAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null

    fun setCustomData(data: String?) = Unit

    fun setListener(listener: MaxAdViewAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun startAutoRefresh() = Unit

    fun loadAd() {
        loadMax(adUnitId, "BANNER", { id, e -> listener?.onAdLoadFailed(id, e) }) { ad ->
            listener?.onAdLoaded(ad)
            revenueListener?.onAdRevenuePaid(ad)
        }
    }
}

/** What the full-screen MAX ads share: one loaded ad at a time, shown once. */
abstract class MaxFullscreenAd internal constructor(val adUnitId: String, private val format: String) {
    private var ready: MaxAd? = null
    private var revenueListener: MaxAdRevenueListener? = null
    internal abstract val adListener: MaxAdListener?

    val isReady: Boolean get() = ready != null

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun loadAd() {
        loadMax(adUnitId, format, { id, e -> adListener?.onAdLoadFailed(id, e) }) { ad ->
            ready = ad
            adListener?.onAdLoaded(ad)
        }
    }

    /** Shows the loaded ad; placement and customData travel with it as labels only. */
    fun showAd(placement: String?, customData: String?) {
        mainHandler.post {
            val ad = ready
            if (ad == null || !AppLovinSdk.display) {
                adListener?.onAdDisplayFailed(LoadedMaxAd(adUnitId, format), MaxError(-24, "Ad not ready"))
                return@post
            }
            ready = null
            adListener?.onAdDisplayed(ad)
            if (AppLovinSdk.click) adListener?.onAdClicked(ad)
            revenueListener?.onAdRevenuePaid(ad)
            afterDisplay(ad)
            adListener?.onAdHidden(ad)
        }
    }

    internal open fun afterDisplay(ad: MaxAd) {}
}

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId, "REWARDED") {
    private var listener: MaxRewardedAdListener? = null
    override val adListener: MaxAdListener? get() = listener

    fun setListener(listener: MaxRewardedAdListener?) {
        this.listener = listener
    }

    override fun afterDisplay(ad: MaxAd) {
        if (AppLovinSdk.reward) listener?.onUserRewarded(ad, MaxReward())
    }

    companion object {
        private val instances = mutableMapOf<String, MaxRewardedAd>()

        /** One rewarded ad object per ad unit, as with the real SDK. */
        @JvmStatic
        fun getInstance(adUnitId: String, activity: Activity?): MaxRewardedAd =
            synchronized(instances) { instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) } }
    }
}

class MaxInterstitialAd(adUnitId: String, activity: Activity?) : MaxFullscreenAd(adUnitId, "INTER") {
    private var listener: MaxAdListener? = null
    override val adListener: MaxAdListener? get() = listener

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }
}
