package app.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd

/**
 * The rewarded ads' own platform: an AppLovin MAX rewarded ad whose ad unit is the ad's unionId.
 * It is enabled once AppLovin has started.
 */
class MaxRewardedProvider : AdProvider {
    override val name: String get() = "max"
    override val isEnabled: Boolean get() = ApiEndpoints.appLovinReady.value

    /**
     * MAX keeps one rewarded ad per ad unit, so each load points its listeners at the loading ad.
     */
    override fun loadAd(vad: AdLoadable) {
        val rewardedAd = MaxRewardedAd.getInstance(vad.unionId, AppContext.activity)
        rewardedAd.setListener(MaxAdEvents(vad, rewardedAd))
        rewardedAd.setRevenueListener { vad.reportRevenue(maxRevenue(it)) }
        rewardedAd.loadAd()
    }

    override fun showAd(vad: AdLoadable) {
        val rewardedAd = vad.ad as MaxRewardedAd
        rewardedAd.showAd(vad.placementId, vad.buildCacheKey())
    }

    companion object {
        /**
         * The backups: AdMob, ironSource, Mintegral, in that order, each when configured.
         */
        private val guard by lazy {
            RetryScheduler(
                "6", listOfNotNull(
                    AdMobProvider.rewardOption(),
                    IronSourceAds.createRewardedAdConfig(),
                    MintegralAdapter.createRewardGuard(),
                )
            )
        }

        fun defaultGuard(): RetryScheduler = guard

        fun retryScheduler(): RetryScheduler = guard
    }
}

/**
 * A MAX full-screen ad's callbacks, sent on as the ad's events; the loaded MAX ad object travels
 * with the load event, so showAd finds it in vad.ad.
 */
internal class MaxAdEvents(private val vad: AdLoadable, private val maxAd: Any) : MaxRewardedAdListener {
    override fun onAdLoaded(ad: MaxAd) {
        vad.sendEvent(VideoAdEvent.VideoPlatformLoad, maxAd)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError?) {
        vad.sendEvent(VideoAdEvent.VideoPlatformLoadError, Exception("code:${error?.code}, msg:${error?.message}"))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        vad.sendEvent(VideoAdEvent.VideoPlatformShow, AdRevenueInfo(ad.networkName, ad.networkPlacement))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError?) {
        vad.sendEvent(VideoAdEvent.VideoPlatformShowError, Exception("code: ${error?.code}, msg:${error?.message}"))
    }

    override fun onAdClicked(ad: MaxAd) {
        vad.reportClick(AdRevenueInfo(ad.networkName, ad.networkPlacement))
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        vad.sendEvent(VideoAdEvent.VideoPlatformReward, null)
    }

    override fun onAdHidden(ad: MaxAd) {
        vad.sendEvent(VideoAdEvent.VideoPlatformClose, null)
    }
}

/**
 * A MAX impression's revenue, in USD.
 */
internal fun maxRevenue(ad: MaxAd) = AdRevenueInfo(ad.networkName, ad.networkPlacement, ad.revenue, ad.revenuePrecision)
