/*
 * Builds AppLovin MAX banner views and shows or hides them in the current activity. showBanner
 * creates the view, stores it in obj.adView, wires the listener and revenue callback, and starts
 * loading. attachBanner and removeBanner then add that stored view to the root view or take it
 * out. showBanner must run first, because attach and remove do nothing unless obj.adView holds a
 * MaxAdView. Paid revenue goes to AdEventTracker, and the other ad callbacks only log.
 */
package app.core

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.f.a.Foocats_BannerOptions

class MaxBannerAds {
    /**
     * With an empty unionId nothing is created and obj.adView is left unchanged.
     */
    fun showBanner(obj: BannerAdPlatform, customData: String) {
        if (obj.unionId.isEmpty()) {
            return
        }
        val mAdView = MaxAdView(obj.unionId, AppContext.getActivity())

        // Width fills the parent, and height is bannerSize.second, for example 50dp in pixels on a
        // phone.
        mAdView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerSize.second)

        // Only the two centered positions set a gravity. Any other position leaves the layout
        // params with no gravity set.
        when (obj.options.position) {
            Foocats_BannerOptions.Position.TopCenter -> {
                mAdView.layoutParams = (mAdView.layoutParams as FrameLayout.LayoutParams).apply { gravity = Gravity.TOP }
            }

            Foocats_BannerOptions.Position.BottomCenter -> {
                mAdView.layoutParams = (mAdView.layoutParams as FrameLayout.LayoutParams).apply { gravity = Gravity.BOTTOM }
            }

            else -> {}
        }

        // A null color skips this step, and any exception from setBackgroundColor is caught and
        // dropped.
        obj.options.color?.runCatching {
            mAdView.setBackgroundColor(this)
        }

        // Stored here so that attachBanner, removeBanner and hideBanner can find the view later.
        obj.adView.value = mAdView
        mAdView.setCustomData(customData)
        mAdView.setListener(BannerAdListener(obj))
        mAdView.setRevenueListener {
            onRevenuePaid(obj, it)
        }
        // Load the ad
        mAdView.startAutoRefresh()
        // Auto refresh is switched on before the first load, so the view keeps reloading on its
        // own after this request.
        mAdView.loadAd()
    }

    /**
     * A view that was never attached has no parent and is left as it is.
     */
    fun removeBanner(obj: BannerAdPlatform) {
        val ad = obj.adView.value
        if (ad is MaxAdView) {
            val parent = ad.parent as? ViewGroup
            parent?.removeView(ad)
        }
    }

    fun attachBanner(obj: BannerAdPlatform) {
        logger.logDebugLazy { "showBanner unionId:${obj.unionId}" }
        if (obj.adView.value is MaxAdView) {
            // Needs a current activity, because the !! throws when there is none.
            val rootView = AppContext.getActivity()!!.window.decorView.rootView as ViewGroup
            // Android rejects adding a view that already has a parent, so a banner that is already
            // shown must be removed before it is attached again.
            rootView.addView(obj.adView.value as MaxAdView)
        }
    }

    /**
     * The view stays in obj.adView, so attachBanner can show it again.
     */
    fun hideBanner(obj: BannerAdPlatform) {
        removeBanner(obj)
    }

    /**
     * Only load and interaction events are logged here, because revenue arrives through the
     * separate revenue listener set in showBanner.
     */
    private class BannerAdListener(private val obj: BannerAdPlatform) : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            logger.logDebugLazy { "onAdLoaded - ${obj.placementId},${obj.unionId}" }
        }

        override fun onAdDisplayed(ad: MaxAd) {

        }

        override fun onAdHidden(ad: MaxAd) {

        }

        override fun onAdClicked(ad: MaxAd) {
            logger.logDebugLazy { "onAdClicked - ${obj.placementId},${obj.unionId}" }
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError?) {
            logger.logDebugLazy { "onAdLoadFailed - ${obj.placementId},${obj.unionId}, code=${error?.code},msg=${error?.message}" }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError?) {
            logger.logDebugLazy { "onAdDisplayFailed - ${obj.placementId},${obj.unionId}, code=${error?.code},msg=${error?.message}" }
        }

        override fun onAdExpanded(ad: MaxAd) {
            logger.logDebugLazy { "onAdExpanded - ${obj.placementId},${obj.unionId}" }
        }

        override fun onAdCollapsed(ad: MaxAd) {
            logger.logDebugLazy { "onAdCollapsed - ${obj.placementId},${obj.unionId}" }
        }
    }

    companion object {
        private val logger = Logger(MaxBannerAds::class)
        /**
         * Computed once, from the activity present at first use, as (width, height) in pixels:
         * 320x50 dp on phones and 728x90 dp on tablets.
         */
        val bannerSize by lazy {
            if (!AppLovinSdkUtils.isTablet(AppContext.getActivity())) {
                Pair(
                    AppLovinSdkUtils.dpToPx(AppContext.getActivity(), 320),
                    AppLovinSdkUtils.dpToPx(AppContext.getActivity(), 50)
                )
            } else {
                Pair(
                    AppLovinSdkUtils.dpToPx(AppContext.getActivity(), 728),
                    AppLovinSdkUtils.dpToPx(AppContext.getActivity(), 90)
                )
            }
        }

        /**
         * Copies the network, placement, revenue and precision of the ad into AdRevenueInfo and
         * reports them against obj.
         */
        private fun onRevenuePaid(obj: BannerAdPlatform, ad: MaxAd) {
            val networkName = ad.networkName
            val networkPlacement = ad.networkPlacement
            val revenue = ad.revenue
            val precision = ad.revenuePrecision
            AdEventTracker.reportRevenue(
                obj, AdRevenueInfo(
                    networkName,
                    networkPlacement,
                    revenue,
                    precision
                )
            )
        }

    }

    fun getNetworkName(): String {
        return "max"
    }
}
