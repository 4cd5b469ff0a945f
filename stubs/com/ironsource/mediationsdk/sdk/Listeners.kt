// Stand-in for ironSource listener interfaces (com.ironsource.mediationsdk.sdk), written for this
// project from the calls its code makes; not the vendor's code.
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement

fun interface InitializationListener {
    fun onInitializationComplete()
}

interface InterstitialListener {
    fun onInterstitialAdReady()
    fun onInterstitialAdLoadFailed(error: IronSourceError?)
    fun onInterstitialAdOpened()
    fun onInterstitialAdClosed()
    fun onInterstitialAdShowSucceeded()
    fun onInterstitialAdShowFailed(error: IronSourceError?)
    fun onInterstitialAdClicked()
}

interface RewardedVideoListener {
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAvailabilityChanged(available: Boolean)
    fun onRewardedVideoAdStarted()
    fun onRewardedVideoAdEnded()
    fun onRewardedVideoAdRewarded(placement: Placement?)
    fun onRewardedVideoAdShowFailed(error: IronSourceError?)
    fun onRewardedVideoAdClicked(placement: Placement?)
}

/** Rewarded video whose loads the app asks for itself. */
interface RewardedVideoManualListener : RewardedVideoListener {
    fun onRewardedVideoAdReady()
    fun onRewardedVideoAdLoadFailed(error: IronSourceError?)
}
