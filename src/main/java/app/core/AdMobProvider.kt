package app.core

import com.google.android.gms.ads.MobileAds

/**
 * AdMob (Google Mobile Ads): started with the activity, and the backup option that the rewarded and
 * interstitial ads' schedulers load.
 */
class AdMobProvider {
    companion object {
        /**
         * An AdMob full-screen ad can be shown for an hour after it loads.
         */
        private const val EXPIRES = 60 * 60 * 1000

        fun initialize() {
            MobileAds.initialize(AppContext.activity!!)
        }

        fun rewardOption() = RetryScheduler.Option(AdmobRewardProvider(), AdConfig.getAdmobRewardUnionId(), EXPIRES)

        fun interstitialOption() = RetryScheduler.Option(AdmobInterstitialPlatform(), AdConfig.getAdmobInterUnionId(), EXPIRES)
    }
}
