package app.core

import com.applovin.mediation.ads.MaxInterstitialAd

/**
 * The full-screen (interstitial) ads' own platform: an AppLovin MAX interstitial whose ad unit is
 * the ad's unionId, with no reward. It is enabled once AppLovin has started.
 */
class VideoAdPlatform : AdProvider {
    override val name: String get() = "max"
    override val isEnabled: Boolean get() = ApiEndpoints.appLovinReady.value

    /**
     * One interstitial per ad unit, reused by later loads of that unit.
     */
    private val ads = mutableMapOf<String, MaxInterstitialAd>()

    override fun loadAd(vad: AdLoadable) {
        val interstitialAd = ads.getOrPut(vad.unionId) { MaxInterstitialAd(vad.unionId, AppContext.activity) }
        interstitialAd.setListener(MaxAdEvents(vad, interstitialAd))
        interstitialAd.setRevenueListener { vad.reportRevenue(maxRevenue(it)) }
        interstitialAd.loadAd()
    }

    override fun showAd(vad: AdLoadable) {
        val interstitialAd = vad.ad as MaxInterstitialAd
        interstitialAd.showAd(vad.placementId, vad.buildCacheKey())
    }

    companion object {
        /**
         * The backups: AdMob, ironSource, Mintegral, in that order, each when configured.
         */
        private val scheduler by lazy {
            RetryScheduler(
                "3", listOfNotNull(
                    AdMobProvider.interstitialOption(),
                    IronSourceAds.createInterstitialAdConfig(),
                    MintegralAdapter.createInterGuard(),
                )
            )
        }

        fun defaultConfig(): RetryScheduler = scheduler

        fun retryScheduler(): RetryScheduler = scheduler
    }
}
