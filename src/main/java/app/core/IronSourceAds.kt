/*
 * Connects the IronSource SDK to the app's AdProvider interface for rewarded video and
 * interstitial ads. initSdk registers three listeners and starts the SDK. The two create methods
 * wrap a provider in a RetryScheduler.Option, and each provider reports enabled only after the
 * SDK's init callback has run. Loading or showing stores the requesting AdLoadable in a shared
 * companion slot. The SDK's listener callbacks read that slot to route events back and clear it
 * when the load or show ends. Only one pending load and one showing ad per ad type are tracked.
 */
package app.core

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.InterstitialListener
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener

class IronSourceAds {
    companion object {
        private const val PLATFORM_NAME = "is"
        /**
         * Set only from the init-complete callback; both providers' isEnabled read it.
         */
        @Volatile private var initialized = false

        fun isInitialized(): Boolean = initialized

        /**
         * A provider writes the pending slot before asking the SDK to load, and the showing slot
         * before showing. Listeners take (read and clear) a slot on ending callbacks. On
         * intermediate ones such as opened, clicked or rewarded they only read it.
         */
        @Volatile private var pendingRewardedLoad: AdLoadable? = null
        @Volatile private var showingRewarded: AdLoadable? = null
        @Volatile private var pendingInterstitialLoad: AdLoadable? = null
        @Volatile private var showingInterstitial: AdLoadable? = null

        val logger = Logger(IronSourceAds::class)

        /**
         * Returns null when AdConfig has no app key, for example after applyRemoteFlags cleared
         * it, so no rewarded provider is created.
         */
        fun createRewardedAdConfig(): RetryScheduler.Option? {
            val appKey = AdConfig.getAdAppKey()
            if (appKey.isEmpty()) return null
            return RetryScheduler.Option(RewardedVideoPlatform(), "", Int.MAX_VALUE)
        }

        /**
         * Same rule as createRewardedAdConfig, for the interstitial provider.
         */
        fun createInterstitialAdConfig(): RetryScheduler.Option? {
            val appKey = AdConfig.getAdAppKey()
            if (appKey.isEmpty()) return null
            return RetryScheduler.Option(InterstitialPlatform(), "", Int.MAX_VALUE)
        }

        /**
         * Listeners are set before IronSource.init is called, so they are in place when the SDK
         * starts sending callbacks. Nothing here sets initialized; only the init callback does, so
         * both providers stay disabled until it fires.
         */
        fun initSdk() {
            val appKey = AdConfig.getAdAppKey()
            if (appKey.isEmpty()) {
                logger.logWarningLazy{"appKey empty, skip init"}
                return
            }
            IronSource.addImpressionDataListener(ImpressionListener())
            IronSource.setManualLoadRewardedVideo(RewardedVideoAdListener())
            IronSource.setInterstitialListener(InterstitialAdListener())
            IronSource.init(AppContext.activity, appKey, { markInitialized() },
                IronSource.AD_UNIT.REWARDED_VIDEO,
                IronSource.AD_UNIT.INTERSTITIAL)
        }

        private fun markInitialized() {
            initialized = true
        }
    }

    /**
     * Receives rewarded-video callbacks. It keeps no state of its own and works only through the
     * companion slots.
     */
    private class RewardedVideoAdListener : RewardedVideoManualListener {
        /**
         * Reading and then clearing the slot means a later callback cannot deliver a second load
         * result to the same ad.
         */
        private fun takePendingRewardedLoad(): AdLoadable? {
            val ad = pendingRewardedLoad
            pendingRewardedLoad = null
            return ad
        }

        private fun takeShowingRewarded(): AdLoadable? {
            val ad = showingRewarded
            showingRewarded = null
            return ad
        }

        /**
         * Sends the reward without clearing the slot, because the close callback that follows
         * still needs the ad.
         */
        override fun onRewardedVideoAdRewarded(p0: Placement?) {
            logger.logDebugLazy{"onRewardedVideoAdRewarded"}
            showingRewarded?.sendEvent(VideoAdEvent.VideoPlatformReward, null)
        }

        override fun onRewardedVideoAdLoadFailed(p0: IronSourceError?) {
            logger.logDebugLazy{"onRewardedVideoAdLoadFailed - ${pendingRewardedLoad != null}"}
            // The failure reaches only the ad waiting in the slot. When nothing is waiting, for
            // example because the video was already available in loadAd, it is only logged.
            val pending = takePendingRewardedLoad()
            pending?.sendEvent(VideoAdEvent.VideoPlatformLoadError, Exception(p0.toString()))
        }

        override fun onRewardedVideoAvailabilityChanged(p0: Boolean) {
        }

        /**
         * Clicks are reported with the showing ad's placementId. With no ad showing, nothing is
         * reported.
         */
        override fun onRewardedVideoAdClicked(p0: Placement?) {
            val vad = showingRewarded
            vad?.reportClick(AdRevenueInfo(PLATFORM_NAME, vad.placementId))
        }

        override fun onRewardedVideoAdStarted() {
        }

        /**
         * Closing ends the show. Clearing the slot keeps later callbacks from reaching this ad,
         * and impression revenue then takes the AdUnitRecord path.
         */
        override fun onRewardedVideoAdClosed() {
            logger.logDebugLazy{"onRewardedVideoAdClosed"}
            val vad = takeShowingRewarded()
            vad?.sendEvent(VideoAdEvent.VideoPlatformClose, null)
        }

        override fun onRewardedVideoAdEnded() {
        }

        override fun onRewardedVideoAdReady() {
            logger.logDebugLazy{"onRewardedVideoAdReady - ${pendingRewardedLoad != null}"}
            val pending = takePendingRewardedLoad()
            pending?.sendEvent(VideoAdEvent.VideoPlatformLoad, true)
        }

        /**
         * Opening signals the show and keeps the slot, since reward and close still follow.
         */
        override fun onRewardedVideoAdOpened() {
            logger.logDebugLazy{"onRewardedVideoAdOpened"}
            val vad = showingRewarded
            vad?.sendEvent(VideoAdEvent.VideoPlatformShow, AdRevenueInfo(PLATFORM_NAME, vad.placementId))
        }

        override fun onRewardedVideoAdShowFailed(p0: IronSourceError?) {
            logger.logDebugLazy{"onRewardedVideoAdShowFailed"}
            // A failed show clears the slot, just as a close does.
            val vad = takeShowingRewarded()
            vad?.sendEvent(VideoAdEvent.VideoPlatformShowError, Exception(p0.toString()))
        }
    }

    /**
     * Mirrors RewardedVideoAdListener for interstitials, without a reward callback. Show succeeded
     * is ignored; opened is what signals the show.
     */
    private class InterstitialAdListener : InterstitialListener {
        private fun takePendingInterstitialLoad(): AdLoadable? {
            val ad = pendingInterstitialLoad
            pendingInterstitialLoad = null
            return ad
        }

        private fun takeShowingInterstitial(): AdLoadable? {
            val ad = showingInterstitial
            showingInterstitial = null
            return ad
        }

        override fun onInterstitialAdClosed() {
            val vad = takeShowingInterstitial()
            vad?.sendEvent(VideoAdEvent.VideoPlatformClose, null)
        }

        override fun onInterstitialAdShowSucceeded() {
        }

        override fun onInterstitialAdClicked() {
            val vad = showingInterstitial
            vad?.reportClick(AdRevenueInfo(PLATFORM_NAME, vad.placementId))
        }

        override fun onInterstitialAdReady() {
            val pending = takePendingInterstitialLoad()
            pending?.sendEvent(VideoAdEvent.VideoPlatformLoad, true)
        }

        override fun onInterstitialAdLoadFailed(p0: IronSourceError?) {
            val pending = takePendingInterstitialLoad()
            pending?.sendEvent(VideoAdEvent.VideoPlatformLoadError, Exception(p0.toString()))
        }

        override fun onInterstitialAdOpened() {
            val vad = showingInterstitial
            vad?.sendEvent(VideoAdEvent.VideoPlatformShow, AdRevenueInfo(PLATFORM_NAME, vad.placementId))
        }

        override fun onInterstitialAdShowFailed(p0: IronSourceError?) {
            val vad = takeShowingInterstitial()
            vad?.sendEvent(VideoAdEvent.VideoPlatformShowError, Exception(p0.toString()))
        }
    }

    /**
     * Rewarded provider; isEnabled follows the companion initialized flag.
     */
    private class RewardedVideoPlatform() : AdProvider {
        override val name = PLATFORM_NAME

        override val isEnabled: Boolean get() = initialized

        /**
         * The slot is set before showRewardedVideo, so the opened callback finds the ad. When no
         * video is available, the ad fails at once with a show error instead of waiting for the
         * SDK.
         */
        override fun showAd(vad: AdLoadable) {
            if (IronSource.isRewardedVideoAvailable()) {
                showingRewarded = vad
                IronSource.showRewardedVideo(vad.placementId)
            } else {
                vad.sendEvent(VideoAdEvent.VideoPlatformShowError, Exception("not ready yet"))
            }
        }

        /**
         * If a video is already available, the load succeeds at once without touching the slot.
         * Otherwise the ad waits in pendingRewardedLoad and replaces any earlier waiting ad, which
         * then never gets a result.
         */
        override fun loadAd(vad: AdLoadable) {
            if (IronSource.isRewardedVideoAvailable()) {
                vad.sendEvent(VideoAdEvent.VideoPlatformLoad, true)
            } else {
                pendingRewardedLoad = vad
                IronSource.loadRewardedVideo()
            }
        }
    }

    private class InterstitialPlatform : AdProvider {
        override val name = PLATFORM_NAME

        override val isEnabled: Boolean get() = initialized

        /**
         * showInterstitial gets no placement, yet later callbacks still report vad.placementId.
         */
        override fun showAd(vad: AdLoadable) {
            if (IronSource.isInterstitialReady()) {
                showingInterstitial = vad
                IronSource.showInterstitial()
            } else {
                vad.sendEvent(VideoAdEvent.VideoPlatformShowError, Exception("not ready yet"))
            }
        }

        /**
         * Same pattern as the rewarded loadAd, using pendingInterstitialLoad.
         */
        override fun loadAd(vad: AdLoadable) {
            if (IronSource.isInterstitialReady()) {
                vad.sendEvent(VideoAdEvent.VideoPlatformLoad, true)
            } else {
                pendingInterstitialLoad = vad
                IronSource.loadInterstitial()
            }
        }
    }

    /**
     * Reports revenue for each impression of the two handled ad units.
     */
    private class ImpressionListener : ImpressionDataListener {
        override fun onImpressionSuccess(it: ImpressionData?) {
            logger.logDebugLazy{"onImpressionSuccess - $it"}
            if (it == null) return
            val showingVad: AdLoadable?
            val adType: String
            // adUnit picks both the slot to check and the type code given to AdUnitRecord. Other
            // units, like null data, return without reporting.
            when (it.adUnit) {
                "rewarded_video" -> {
                    showingVad = showingRewarded
                    adType = "6"
                }
                "interstitial" -> {
                    showingVad = showingInterstitial
                    adType = "3"
                }
                else -> return
            }
            val adRevenueData = AdRevenueInfo(
                PLATFORM_NAME,
                it.placement,
                it.revenue,
                it.precision,
            )
            // If an ad of that type is showing, revenue goes through that ad. Otherwise a record
            // built from the impression's instanceId goes straight to AdEventTracker, so
            // impressions that arrive after the slot was cleared are still reported.
            if (showingVad != null) {
                showingVad.reportRevenue(adRevenueData)
            } else {
                val info = AdUnitRecord(PLATFORM_NAME, adType, it.instanceId)
                AdEventTracker.reportRevenue(info, adRevenueData)
            }
        }
    }
}
