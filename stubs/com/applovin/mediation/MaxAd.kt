// Stand-in for AppLovin MAX mediation types (com.applovin.mediation), written for this project from
// the calls its code makes; not the vendor's code.
package com.applovin.mediation

/** A loaded MAX ad, with the network that filled it and what its impression earned. */
interface MaxAd {
    val adUnitId: String
    val format: String
    val networkName: String
    val networkPlacement: String
    val revenue: Double
    val revenuePrecision: String
}

class MaxError(val code: Int, val message: String?) {
    override fun toString(): String = "MaxError(code=$code, message=$message)"
}

/** What a watched rewarded ad earned. */
class MaxReward internal constructor()

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError?)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError?)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)
    fun onAdCollapsed(ad: MaxAd)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
