// Stand-in for SafeDK's show bridge (com.safedk.android.internal.special), written for this project
// from the calls its code makes; not the vendor's code. It shows the ad it is handed.
package com.safedk.android.internal.special

import android.app.Activity
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd

object SpecialsBridge {
    @JvmStatic
    fun interstitialAdShow(ad: InterstitialAd, activity: Activity) {
        ad.show(activity)
    }

    @JvmStatic
    fun rewardedAdShow(ad: RewardedAd, activity: Activity, listener: OnUserEarnedRewardListener) {
        ad.show(activity, listener)
    }
}
